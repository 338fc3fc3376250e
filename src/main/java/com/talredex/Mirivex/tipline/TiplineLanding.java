/*
 * Shows a list of tip line categories fetched from a feed and opens a report screen for the one
 * tapped. onCreate sets the title and the list layout, then retrieveFeed starts a download task
 * with this activity as its listener. onGsonReceived later either fills the list or shows an empty
 * message. The row spacing and background fields are shared state, set in onGsonReceived and read
 * by every row holder, and the adapter reads tipLines for counts, text and click extras.
 */
package com.talredex.Mirivex.tipline;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talredex.Mirivex.ApplicationController.ApplicationController;
import com.talredex.Mirivex.Common.Activity.BaseFrameActivity;
import com.talredex.Mirivex.FeedDownloader.DownloadOrRetreiveTask;
import com.talredex.Mirivex.FeedDownloader.OnGsonRetreivedListener;
import com.talredex.Mirivex.R;
import com.talredex.Mirivex.Utils.Utils;

import java.util.List;

public class TiplineLanding extends BaseFrameActivity implements OnGsonRetreivedListener {

    private List<TipLine> tipLines;
    TextView emptyText;
    protected RecyclerView recyclerView;

    private int rowSpacing;
    private Drawable background;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentPane(R.layout.activity_tipline_main);
        // A "Title" extra overrides the default title; the default is used both when that extra is
        // absent and when there are no extras at all.
        if (getIntent().getExtras() != null) {
            setActivityTitle(getIntent().getExtras().getString("Title", getString(R.string.tipline)));
        } else {
            setActivityTitle(R.string.tipline);
        }
        emptyText = (TextView) findViewById(R.id.empty_text);
        findViewById(R.id.tipline_header_line).setBackgroundColor(ContextCompat.getColor(context, R.color.mirivex_blue));

        recyclerView = findViewById(R.id.tipline_recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        retrieveFeed();

    }

    private void retrieveFeed() {
        progressBar.setVisibility(View.VISIBLE);
        String url = Utils.buildFeedUrl(context, R.string.tipline_safe_category_feed);
        // The task reports back through onGsonReceived on this activity; on the first load
        // tipLines is still null here, because it is only assigned once a response arrives.
        DownloadOrRetreiveTask task = new DownloadOrRetreiveTask(context, "group_user_ist", null, "group_user_list", url, tipLines, TipLine.class, true, this);
        task.execute();

    }

    @Override
    public void onGsonReceived(Object gson, int status) {
        // The progress bar is hidden on both the success and the failure path.
        progressBar.setVisibility(View.GONE);
        // Only a 200 status with a parsed object counts as success; any other status, or a null
        // object, shows the empty message instead.
        if(status==200 && gson != null)
        {
            emptyText.setVisibility(View.GONE);
            findViewById(R.id.tv_tipline_header_text).setVisibility(View.VISIBLE);
            findViewById(R.id.tipline_header_logo).setVisibility(View.VISIBLE);
            findViewById(R.id.tv_tipline_header_text2).setVisibility(View.VISIBLE);
            findViewById(R.id.tipline_header_line).setVisibility(View.VISIBLE);

            // These must be set before the adapter is created, because every TipLineHolder
            // constructor reads rowSpacing and background. rowSpacing holds 12 dp in
            // pixels.
            rowSpacing = Utils.dipConverter(this, 12);
            // The corner radius is 15 times the screen density, so 15 dp in pixels; at density 2.0
            // it is 30 px. All four gradient colours are the same, giving a flat fill.
            background = Utils.getGradientRoundRect(Utils.RowType.MIDDLEROW, R.color.black, (int) (ApplicationController.density*15), new int[]{
                    Color.rgb(241,241,241),Color.rgb(241,241,241),Color.rgb(241,241,241),Color.rgb(241,241,241)}, 1);

            // The root object is itself a TipLine, and its categories become the rows.
            TipLine feed = (TipLine) gson;
            this.tipLines = feed.getCategories();
            recyclerView.setVisibility(View.VISIBLE);
            recyclerView.setAdapter(new TiplineAdapter());
        }
        else
        {
            emptyText.setVisibility(View.VISIBLE);
            emptyText.setText("No Data");
        }
    }

    /**
     * Nested categories use this same type, so one class describes both the feed root and each
     * row.
     */
    private class TipLine {
        String title, IsRequired;
        int categoryId;
        List<TipLine> categories;

        public String getTitle() {
            return title;
        }

        public int getCategoryId() {
            return categoryId;
        }

        public String getIsRequired() {
            return IsRequired;
        }

        public List<TipLine> getCategories() {
            return categories;
        }
    }

    /**
     * The adapter is attached only after tipLines is assigned, so its methods read the list
     * directly.
     */
    class TiplineAdapter extends RecyclerView.Adapter<TiplineAdapter.TipLineHolder> {
        @Override
        public TipLineHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            TextView textView = new TextView(parent.getContext());
            return new TipLineHolder(textView);
        }

        @Override
        public void onBindViewHolder(TipLineHolder holder, int position) {
            holder.tvTitle.setText(tipLines.get(position).getTitle());
            // The position is read again at click time through getAdapterPosition rather than
            // captured from this bind call, so the extras follow the row actually tapped even
            // after the holder is reused.
            holder.tvTitle.setOnClickListener(v -> {
                Intent intent = new Intent(v.getContext(), Activity_TipLine_Report.class);
                intent.putExtra("issuecategory", tipLines.get(holder.getAdapterPosition()).getCategoryId());
                intent.putExtra("Title", tipLines.get(holder.getAdapterPosition()).getTitle());
                intent.putExtra("IsRequired", tipLines.get(holder.getAdapterPosition()).getIsRequired());
                startActivity(intent);
            });
        }

        @Override
        public int getItemCount() {
            return tipLines.size();
        }

        class TipLineHolder extends RecyclerView.ViewHolder {

            TextView tvTitle;

            /**
             * Styling happens once per created view rather than on each bind, since only the text
             * differs between rows; every row shares the one background Drawable object.
             */
            private TipLineHolder(View itemView) {
                super(itemView);
                tvTitle = (TextView) itemView;
                tvTitle.setBackground(background);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                // A bottom margin of rowSpacing leaves a 12 dp gap below each row, and the padding
                // uses the same value on all four sides.
                params.bottomMargin = rowSpacing;
                tvTitle.setLayoutParams(params);
                tvTitle.setPadding(rowSpacing, rowSpacing, rowSpacing, rowSpacing);
                tvTitle.setTextColor(Color.BLACK);
                tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                tvTitle.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(context, R.drawable.arrow_forward), null);
                Drawable drawable = ContextCompat.getDrawable(context, R.drawable.arrow_forward);
                drawable.setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(context, R.color.black), PorterDuff.Mode.SRC_IN));
                // setElevation exists only from API 21, so older devices get rows with no shadow;
                // the value is in pixels.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    tvTitle.setElevation(20);
            }
        }
    }
}
