/*
 * A RecyclerView adapter that draws curved list rows, where the first, middle, last and only row
 * each get their own background. One constructor loads the backgrounds and colors from resource
 * ids, and an id of zero or less selects a bundled default. The other builds every background as a
 * rounded gradient from theme color strings. onBindViewHolder picks a background by position, then
 * fills in the icon, title, optional subtitle and arrow. getCount, getItem and getViewTypeCount
 * copy ListView-style helpers, and binding relies on getCount.
 */
package com.talredex.Mirivex.UI.CurvedList;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.talredex.Mirivex.ApplicationController.ApplicationController;
import com.talredex.Mirivex.R;
import com.talredex.Mirivex.ThemeManager.ThemeManager;
import com.talredex.Mirivex.Utils.Utils;

import java.util.List;

/**
 * RecyclerView adapter for the curved list. It creates and initializes the
 * various resources used to style the curved list like Drawable,title,subtitle,icon etc
 * defined in the config file.
 */

public class BaseListAdapter extends RecyclerView.Adapter<BaseListAdapter.BaseListViewHolder> {


    /**
     * The array is static, so every instance shares it. Each themed constructor overwrites both
     * entries in place, so it always holds the colors of the most recently built themed adapter.
     */
    private static int[] gradientColors = {Color.WHITE, 0xfff5f5f5};
    @ColorInt
    protected int titleColor;
    @ColorInt
    protected int subtitleColor;
    @ColorInt
    protected int arrowColor;
    @ColorInt
    protected int innerlinecolor;
    @ColorInt
    protected int outlineColor;
    @ColorInt
    protected int rowColor;
    /**
     * getItemCount treats a null list as empty. getCount, getItem, isEnabled and onBindViewHolder
     * read the list directly, so they need a non-null list.
     */
    protected List<CurvedListItem> items;
    /**
     * The layout is inflated for every new holder. It must contain the wrapper, icon and title
     * ids, and also the arrow id when themes are enabled. The subtitle view is optional.
     */
    protected int rowLayout;
    protected Context context;
    protected boolean isThemesEnabled = false;
    /**
     * The title size is applied in sp units in onBindViewHolder.
     */
    protected int titleSize;
    /**
     * These four backgrounds are chosen in onBindViewHolder by the row's position and the item
     * count.
     */
    protected Drawable topRow;
    protected Drawable middleRow;
    protected Drawable bottomRow;
    protected Drawable singleRow;
    /**
     * The raw theme string for the row color. It is passed to getCustomGradient to get the
     * gradient's second color.
     */
    private String gradientRow;

    /**
     * Component initialization without CurvedListThemeColors.
     *
     * @param context The application context.
     * @param items   items The list of records to be displayed.
     * @param args    int[] containing topbackground,middlebackground,bottombackground,title color,
     *                subtitle-color,singlerowbackground,titlesize intially it belongs to CurvedList.config
     *                file.
     */
    public BaseListAdapter(Context context, List<CurvedListItem> items, int[] args) {
        this.items = items;
        this.context = context;

        // Each args entry is a resource id, and zero or a negative value selects the bundled
        // default. For example, args[0] = 0 loads R.drawable.toprow. args needs at least five
        // entries, and the sixth and seventh are optional.
        topRow = context.getResources().getDrawable(args[0] > 0 ? args[0] : R.drawable.toprow);
        middleRow = context.getResources().getDrawable(args[1] > 0 ? args[1] : R.drawable.middlerow);
        bottomRow = context.getResources().getDrawable(args[2] > 0 ? args[2] : R.drawable.bottomrow);
        titleColor = context.getResources().getColor(args[3] > 0 ? args[3] : R.color.curvedlist_row_title_color);

        subtitleColor = context.getResources().getColor(args[4] > 0 ? args[4] : R.color.black);

        // With no sixth entry, a single-item list reuses the top-row background, either args[0] or
        // its default.
        if (args.length > 5) {
            singleRow = context.getResources().getDrawable(args[5] > 0 ? args[5] : R.drawable.toprow);
        } else {
            singleRow = context.getResources().getDrawable(args[0] > 0 ? args[0] : R.drawable.toprow);
        }

        if (args.length > 6) {
            // Unlike the other entries, args[6] is used as a plain number in sp, not as a resource
            // id.
            titleSize = args[6] > 0 ? args[6] : context.getResources().getInteger(R.integer.int_ui_curvedlist_title_tsize);
        } else {
            titleSize = context.getResources().getInteger(R.integer.int_ui_curvedlist_title_tsize);
        }

        // On extra-high-density screens each background is passed through resizeToXXhdpi. Gradient
        // and layer drawables are skipped and kept as loaded.
        if (ApplicationController.isXXHighResolution) {
            if (!(topRow instanceof GradientDrawable) && !(topRow instanceof LayerDrawable)) {
                topRow = Utils.resizeToXXhdpi(context, topRow);

            }
            if (!(middleRow instanceof GradientDrawable) && !(middleRow instanceof LayerDrawable)) {
                middleRow = Utils.resizeToXXhdpi(context, middleRow);

            }
            if (!(bottomRow instanceof GradientDrawable) && !(bottomRow instanceof LayerDrawable)) {
                bottomRow = Utils.resizeToXXhdpi(context, bottomRow);

            }
            if (!(singleRow instanceof GradientDrawable) && !(singleRow instanceof LayerDrawable)) {
                singleRow = Utils.resizeToXXhdpi(context, singleRow);

            }
        }


        // setRowLayout can replace this layout, but only holders created after the call use the
        // new one.
        rowLayout = R.layout.ui_curvedlist_row;

    }

    /**
     * Component initialization with CurvedListThemeColors.
     *
     * @param context         The application context
     * @param items           The list of records to be displayed
     * @param themedColors    String[] containing array of themed colors.
     * @param isThemesEnabled Boolean value used to identify the themes enabled or not
     */
    public BaseListAdapter(Context context, List<CurvedListItem> items, String[] themedColors,
                           boolean isThemesEnabled) {
        this.items = items;
        this.context = context;
        this.isThemesEnabled = isThemesEnabled;
        // Each themed color falls back to the same title color resource when its string is empty.
        // themedColors needs at least five non-null entries, or length() or the index fails.
        titleColor = themedColors[0].length() > 0 ? ThemeManager.getCustomColor(themedColors[0])
                : context.getResources().getColor(R.color.curvedlist_row_title_color);
        subtitleColor = themedColors[1].length() > 0 ? ThemeManager.getCustomColor(themedColors[1])
                : context.getResources().getColor(R.color.curvedlist_row_title_color);

        rowColor = themedColors[2].length() > 0 ? ThemeManager.getCustomColor(themedColors[2])
                : context.getResources().getColor(R.color.curvedlist_row_title_color);

        arrowColor = themedColors[3].length() > 0 ? ThemeManager.getCustomColor(themedColors[3])
                : context.getResources().getColor(R.color.curvedlist_row_title_color);

        outlineColor = themedColors[4].length() > 0 ? ThemeManager.getCustomColor(themedColors[4])
                : context.getResources().getColor(R.color.curvedlist_row_title_color);


        // The first gradient color is rowColor, and the second comes from the same theme string.
        // The swap keeps gradientColors[0] >= gradientColors[1] as signed ints. Opaque ARGB values
        // are negative, so white 0xFFFFFFFF (-1) beats 0xFFF5F5F5 (-657931) and stays first.
        gradientRow = themedColors[2];
        gradientColors[0] = rowColor;
        gradientColors[1] = ThemeManager.getCustomGradient(gradientRow);
        if (gradientColors[0] < gradientColors[1]) {
            int temp = gradientColors[0];
            gradientColors[0] = gradientColors[1];
            gradientColors[1] = temp;
        }


        // All four backgrounds share the same outline color, gradient and the values 25 and 1, and
        // only the row type differs. They are not resized for high density.
        topRow = Utils.getGradientRoundRect(Utils.RowType.TOPROW, outlineColor, 25, gradientColors, 1);
        bottomRow = Utils.getGradientRoundRect(Utils.RowType.BOTTOMROW, outlineColor, 25, gradientColors, 1);
        middleRow = Utils.getGradientRoundRect(Utils.RowType.MIDDLEROW, outlineColor, 25, gradientColors, 1);
        singleRow = Utils.getGradientRoundRect(Utils.RowType.SINGLEROW, outlineColor, 25, gradientColors, 1);

        // The themed path always uses the default title size resource.
        titleSize = context.getResources().getInteger(R.integer.int_ui_curvedlist_title_tsize);
        rowLayout = R.layout.ui_curvedlist_row;

    }

    /**
     * These setters replace a background after construction, with no high-density resize. Rows
     * already on screen change only when they are bound again.
     */
    public void setTopRow(int rId) {
        topRow = context.getResources().getDrawable(rId);
    }

    public void setTopRow(Drawable topRow) {
        this.topRow = topRow;
    }

    public void setMiddleRow(int rId) {
        middleRow = context.getResources().getDrawable(rId);
    }

    public void setMiddleRow(Drawable middleRow) {
        this.middleRow = middleRow;
    }

    public void setBottomRow(int rId) {
        bottomRow = context.getResources().getDrawable(rId);
    }

    public void setBottomRow(Drawable bottomRow) {
        this.bottomRow = bottomRow;
    }

    /**
     * Binding uses this count to spot the last row.
     */
    public int getCount() {
        return items.size();
    }

    public Object getItem(final int position) {
        return items.get(position);
    }

    /**
     * RecyclerView.Adapter declares no such method, so this value is used only by code that calls
     * it directly.
     */
    public boolean isEnabled(int position) {
        return items.get(position).isEnabled();
    }

    public void setRowLayout(int id) {
        rowLayout = id;
    }

    @NonNull
    @Override
    public BaseListViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // With attachToRoot set to false, the view is inflated with the parent's layout params,
        // and the RecyclerView attaches it itself.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(rowLayout, parent, false);
        return new BaseListViewHolder(v);
    }


    @Override
    public void onBindViewHolder(@NonNull BaseListViewHolder holder, int position) {
        CurvedListItem item = items.get(position);

        // Background choice worked through: with 1 item, position 0 gets singleRow. With 3 items,
        // positions 0, 1 and 2 get top, middle and bottom. With 2 items, they get top then bottom.
        if (getCount() == 1) {
            holder.wrapper.setBackgroundDrawable(singleRow);
        } else if (position == 0) {
            holder.wrapper.setBackgroundDrawable(topRow);
        } else if (position == getCount() - 1) {
            holder.wrapper.setBackgroundDrawable(bottomRow);
        } else {
            holder.wrapper.setBackgroundDrawable(middleRow);
        }
        // Holders are reused, so an icon hidden by an earlier bind must be shown again before this
        // item is checked.
        holder.icon.setVisibility(View.VISIBLE);
        // An image URL takes precedence over an icon drawable. The icon is hidden only when the
        // item has neither.
        if (item.getImageURL() != null) {
            Glide.with(context)
                    .load(item.getImageURL())
                    .into(holder.icon);
        } else if (item.getIcon() != null) {
            // Only a bitmap icon is resized; a vector or shape icon is shown as it is.
            Drawable drawable = item.getIcon();
            if (ApplicationController.isXXHighResolution) {
                drawable = Utils.resizeToXXhdpi(context, drawable);
            }
            holder.icon.setImageDrawable(drawable);
        } else {
            holder.icon.setVisibility(View.GONE);
        }
        holder.title.setText(item.getTitle());
        holder.title.setTextColor(titleColor);
        holder.title.setTextSize(TypedValue.COMPLEX_UNIT_SP, titleSize);
        // Only position 0 is padded. For example, a top background 60 px tall over a 48 px middle
        // one pushes the title and icon down by 12 px. No padding is added when the top background
        // is not taller.
        if (position == 0) {
            // offset the first row's content by the extra height of the top row drawable
            if (topRow.getIntrinsicHeight() > middleRow.getIntrinsicHeight()) {
                holder.title.setPadding(0, topRow.getIntrinsicHeight() - middleRow.getIntrinsicHeight(), 0, 0);
                holder.icon.setPadding(0, topRow.getIntrinsicHeight() - middleRow.getIntrinsicHeight(), 0, 0);
            }
        }
        // The subtitle is updated whenever the row layout has one; hidden for an item without one.
        if (holder.subTitle != null) {
            // initializing subtitle TextView if needed
            holder.subTitle.setVisibility(items.get(position).getSubTitle() != null ? View.VISIBLE : View.GONE);
            holder.subTitle.setText(items.get(position).getSubTitle());
            holder.subTitle.setTextColor(subtitleColor);

        }
        // Without themes the arrow's visibility and tint are left as the layout defines them.
        if (isThemesEnabled) {    //apply themecolors when themes are enabled..
            holder.arrow.setColorFilter(arrowColor);
            holder.arrow.setVisibility(View.VISIBLE);
        }
        // A new listener replaces the old one on every bind. It toggles the title's background
        // between the focus and transparent drawables as the wrapper gains and loses focus.
        holder.wrapper.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    holder.title.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.focus_text));
                } else {
                    holder.title.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.transparent_background));
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list yields zero rows rather than an exception.
        return items == null ? 0 : items.size();
    }

    /**
     * RecyclerView does not consult this method. getItemViewType is not overridden and
     * onCreateViewHolder ignores viewType, so every holder uses rowLayout.
     */
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so an item's id changes whenever items before it are added or
        // removed.
        return position;
    }

    /**
     * The views are looked up once, when the holder is created, and reused on every bind. subTitle
     * is null when the row layout lacks that id.
     */
    public class BaseListViewHolder extends RecyclerView.ViewHolder {

        //create java objects of design variables coming from the layout file
        ImageView icon;
        TextView title;
        TextView subTitle;
        RelativeLayout wrapper;
        ImageView arrow;

        public BaseListViewHolder(View itemView) {
            super(itemView);
            wrapper = itemView.findViewById(R.id.ui_curvedlist_wrapper);
            icon = itemView.findViewById(R.id.ui_curvedlist_icon);
            title = itemView.findViewById(R.id.ui_curvedlist_title);
            subTitle = itemView.findViewById(R.id.ui_curvedlist_subTitle);
            arrow = itemView.findViewById(R.id.ui_curvedlist_arrowimage);

        }
    }


}
