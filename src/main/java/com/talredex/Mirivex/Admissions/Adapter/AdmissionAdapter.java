/*
 * Binds admissions sub-module entries to rounded, gradient-filled list rows. The constructor
 * resolves five theme colors from the caller's name array, orders the two gradient colors and
 * builds one background per row shape, and every bound row then shares those backgrounds.
 * onBindViewHolder picks the shape from the row's position, loads the icon from a URL, a named
 * drawable or a per-identifier default, and applies the title color and size. The name array needs
 * at least five entries, indexed 0 title, 1 subtitle, 2 row, 3 arrow, 4 outline.
 */
package com.talredex.Mirivex.Admissions.Adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.talredex.Mirivex.R;
import com.talredex.Mirivex.SubModuleConfig.Model.SubModuleData;
import com.talredex.Mirivex.ThemeManager.ThemeManager;
import com.talredex.Mirivex.Utils.Utils;

public class AdmissionAdapter extends RecyclerView.Adapter<AdmissionAdapter.AdmissionViewHolder> {

    private final SubModuleData subModuleData;
    protected Context context;

    /**
     * Start and end gradient colors; the constructor replaces both before any drawable is built.
     */
    private int[] gradientColors = {Color.WHITE, 0xFFF5F5F5};

    private String gradientRow;
    protected int titleColor, rowColor, outlineColor, subtitleColor, arrowColor;
    protected Drawable topRow, bottomRow, middleRow, singleRow;
    protected int titleSize;
    protected int rowLayout;
    protected boolean isThemesEnabled;


    /**
     * Each color uses its theme name when that name is non-empty; an empty name falls back to
     * curvedlist_row_title_color, for each of the five. isThemesEnabled controls whether the arrow
     * is tinted and shown.
     */
    public AdmissionAdapter(Context context, SubModuleData data, String[] itemColorResources, boolean isThemesEnabled) {
        subModuleData = data;
        this.context = context;

        this.isThemesEnabled = isThemesEnabled;
        this.titleColor = (itemColorResources[0].length() > 0) ? ThemeManager.getCustomColor(itemColorResources[0]) : ContextCompat.getColor(context, R.color.curvedlist_row_title_color);
        this.subtitleColor = (itemColorResources[1].length() > 0) ? ThemeManager.getCustomColor(itemColorResources[1]) : ContextCompat.getColor(context, R.color.curvedlist_row_title_color);
        this.rowColor = (itemColorResources[2].length() > 0) ? ThemeManager.getCustomColor(itemColorResources[2]) : ContextCompat.getColor(context, R.color.curvedlist_row_title_color);
        this.arrowColor = (itemColorResources[3].length() > 0) ? ThemeManager.getCustomColor(itemColorResources[3]) : ContextCompat.getColor(context, R.color.curvedlist_row_title_color);
        this.outlineColor = (itemColorResources[4].length() > 0) ? ThemeManager.getCustomColor(itemColorResources[4]) : ContextCompat.getColor(context, R.color.curvedlist_row_title_color);

        // The row color name also serves as the key for the gradient's second color.
        gradientRow = itemColorResources[2];
        gradientColors[0] = rowColor;
        gradientColors[1] = ThemeManager.getCustomGradient(gradientRow);
        // Swaps the pair so the numerically larger int comes first. Colors compare as signed ints,
        // so of two opaque colors the one with the larger RGB value leads.
        if (gradientColors[0] < gradientColors[1]) {
            int temp = gradientColors[0];
            gradientColors[0] = gradientColors[1];
            gradientColors[1] = temp;
        }

        // All rows share these four drawables; each one uses the same outline color, gradient and
        // numeric arguments, and only the row type differs.
        this.topRow = Utils.getGradientRoundRect(Utils.RowType.TOPROW, outlineColor, 25, gradientColors, 1);
        this.bottomRow = Utils.getGradientRoundRect(Utils.RowType.BOTTOMROW, outlineColor, 25, gradientColors, 1);
        this.middleRow = Utils.getGradientRoundRect(Utils.RowType.MIDDLEROW, outlineColor, 25, gradientColors, 1);
        this.singleRow = Utils.getGradientRoundRect(Utils.RowType.SINGLEROW, outlineColor, 25, gradientColors, 1);

        // Read as an integer resource and applied in sp when binding.
        this.titleSize = context.getResources().getInteger(R.integer.int_ui_curvedlist_title_tsize);

        this.rowLayout = R.layout.ui_curvedlist_row;


    }

    public static class AdmissionViewHolder extends RecyclerView.ViewHolder {

        RelativeLayout wrapper;
        ImageView icon, arrow, icons;

        TextView title;
        TextView subTitle;

        public AdmissionViewHolder(View itemView) {
            super(itemView);
            this.wrapper = (RelativeLayout) itemView.findViewById(R.id.ui_curvedlist_wrapper);
            this.icon = (ImageView) itemView.findViewById(R.id.ui_curvedlist_icon);
            this.icons = (ImageView) itemView.findViewById(R.id.ui_curvedlist_icons);
            this.title = (TextView) itemView.findViewById(R.id.ui_curvedlist_title);
            this.subTitle = (TextView) itemView.findViewById(R.id.ui_curvedlist_subTitle);
            this.arrow = (ImageView) itemView.findViewById(R.id.ui_curvedlist_arrowimage);
        }

    }

    /**
     * Every position uses the same row layout, so viewType is ignored.
     */
    @Override
    public AdmissionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(rowLayout, parent, false);
        return new AdmissionViewHolder(view);
    }

    @Override
    public void onBindViewHolder(AdmissionViewHolder holder, int position) {

        SubModuleData.SubModule subModule = subModuleData.getSubModules().get(position);
        // Shape is chosen by position: a one-item list gets the single shape; otherwise the first
        // row is top, the last is bottom and the rest are middle. With 3 items, positions 0, 1 and
        // 2 get top, middle and bottom.
        if (this.getItemCount() == 1) {
            holder.wrapper.setBackground(singleRow);
        } else if (position == 0) {
            holder.wrapper.setBackground(topRow);
        } else if (position == this.getItemCount() - 1) {
            holder.wrapper.setBackground(bottomRow);
        } else {
            holder.wrapper.setBackground(middleRow);
        }

        // The plain icon view is hidden on every bind, and the icons view holds the image.
        holder.icon.setVisibility(View.GONE);
        holder.icons.setVisibility(View.VISIBLE);

        Drawable ic = Utils.getCustomDrawable(holder.icon.getContext(), subModule.getImageName());

        // Icon sources in order: a non-empty image URL loaded through Glide with its RESULT disk
        // cache, then a drawable matching the image name, then the default for the code
        // identifier.
        if (!TextUtils.isEmpty(subModule.getImageURL())) {
            Glide.with(context).load(subModule.getImageURL()).diskCacheStrategy(DiskCacheStrategy.RESULT).into(holder.icons);
        } else if (ic != null) {
            holder.icons.setImageDrawable(ic);
        } else {
            holder.icons.setImageDrawable(getListIcons(subModule.getCodeIdentifier()));
        }

        holder.title.setText(subModule.getTitle());
        holder.title.setTextColor(titleColor);
        holder.title.setTextSize(TypedValue.COMPLEX_UNIT_SP, titleSize);

        // When themes are off, the arrow is left as the layout or a recycled row last set it.
        if (isThemesEnabled) {
            holder.arrow.setColorFilter(arrowColor);
            holder.arrow.setVisibility(View.VISIBLE);
        }

        // The title background switches between a focus drawable and a transparent one as the row
        // gains and loses focus.
        holder.wrapper.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                holder.title.setBackground(ContextCompat.getDrawable(context, R.drawable.focus_text));
            } else {
                holder.title.setBackground(ContextCompat.getDrawable(context, R.drawable.transparent_background));
            }
        });

    }

    @Override
    public int getItemCount() {
        // Null data gives zero rows; otherwise the count is the size of the sub-module list.
        return subModuleData == null ? 0 : subModuleData.getSubModules().size();
    }

    /**
     * Matches case-insensitively. admissions_default, admissions_link, admissions_list and any
     * identifier not listed all get the links icon, and both contact identifiers share the contact
     * icon.
     */
    protected Drawable getListIcons(String codeIdentifier) {
        if (codeIdentifier.equalsIgnoreCase("admissions_find")) {
            return Utils.getDrawable(context, null, R.drawable.findicon);
        } else if (codeIdentifier.equalsIgnoreCase("admissions_apply")) {
            return Utils.getDrawable(context, null, R.drawable.admis_apply);
        } else if (codeIdentifier.equalsIgnoreCase("admissions_visit")) {
            return Utils.getDrawable(context, null, R.drawable.admis_visit);
        } else if (codeIdentifier.equalsIgnoreCase("admissions_events")) {
            return Utils.getDrawable(context, null, R.drawable.eventicon);
        } else if (codeIdentifier.equalsIgnoreCase("admissions_blog")) {
            return Utils.getDrawable(context, null, R.drawable.athletics_blog);
        } else if (codeIdentifier.equalsIgnoreCase("admissions_news")) {
            return Utils.getDrawable(context, null, R.drawable.news_row_thumb);
        } else if (codeIdentifier.equalsIgnoreCase("admissions_contact")) {
            return Utils.getDrawable(context, null, R.drawable.contacticon);
        } else if (codeIdentifier.equalsIgnoreCase("admissions_contact_form")) {
            return Utils.getDrawable(context, null, R.drawable.contacticon);
        } else if (codeIdentifier.equalsIgnoreCase("admissions_link")) {
            return Utils.getDrawable(context, null, R.drawable.linksicon);
        } else if (codeIdentifier.equalsIgnoreCase("admissions_list")) {
            return Utils.getDrawable(context, null, R.drawable.linksicon);
        } else if (codeIdentifier.equalsIgnoreCase("admissions_facebook")) {
            return Utils.getDrawable(context, null, R.drawable.fbicon);
        } else if (codeIdentifier.equalsIgnoreCase("admissions_twitter")) {
            return Utils.getDrawable(context, null, R.drawable.librarytwitter);
        } else if (codeIdentifier.equalsIgnoreCase("admissions_default")) {
            return Utils.getDrawable(context, null, R.drawable.linksicon);
        } else {
            return Utils.getDrawable(context, null, R.drawable.linksicon);
        }

    }

    /**
     * This is not a RecyclerView.Adapter override, and nothing in the app calls it.
     */
    public int getViewTypeCount() {
        return 2;
    }


}
