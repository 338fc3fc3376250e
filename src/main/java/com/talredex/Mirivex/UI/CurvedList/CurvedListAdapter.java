/*
 * A ListView adapter that draws the same curved rows as the RecyclerView version, with its own
 * separate static gradient array and resource loading through ContextCompat. Its two constructors
 * fill the backgrounds, colors and title size either from resource ids, using defaults for values
 * of zero or less, or from theme color strings turned into rounded gradients. getView reuses a
 * recycled row when one is given, looks up its child views each call, and picks a background from
 * the position and getCount. It also offers a default image size through getImageSize.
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
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.talredex.Mirivex.ApplicationController.ApplicationController;
import com.talredex.Mirivex.R;
import com.talredex.Mirivex.ThemeManager.ThemeManager;
import com.talredex.Mirivex.Utils.Utils;

import java.util.List;

/**
 * This class contains the algorithm to load individual row from List view layout file.
 * It also gets values from List view layout file corresponding to the present row in list.
 */
public class CurvedListAdapter extends BaseAdapter {

    private static final String TAG = "CurvedListAdapter";

    /** Default image size used when no image config is set. */
    private final Utils.ImageConfig imageConfigDefault = new Utils.ImageConfig() {

        @Override
        public int getWidth() {

            // The width and height are 40 scaled by the screen density and truncated. For example,
            // density 3.0 gives 120 px, and 1.33 gives 53 px.
            return (int) (ApplicationController.density * 40);
        }

        @Override
        public int getHeight() {

            return (int) (ApplicationController.density * 40);
        }

        @Override
        public boolean isFixAspect() {

            return false;
        }
    };
    /**
     * This array is static and separate from the one in BaseListAdapter. Each themed constructor
     * here overwrites it for every instance of this class.
     */
    private static int[] gradientColors = {Color.WHITE, 0xfff5f5f5};
    /**
     * When this is null, getImageSize returns the 40-by-40 default instead.
     */
    protected Utils.ImageConfig imageConfig;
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
     * getCount, getItem, isEnabled and getView all read this list directly, so it must not be
     * null.
     */
    protected List<CurvedListItem> items;
    /**
     * The layout is inflated only when ListView passes no recycled row. It needs the wrapper, icon
     * and title ids, and the arrow id when themes are enabled.
     */
    protected int rowLayout;
    protected Context context;
    protected boolean isThemesEnabled = false;
    protected int titleSize;
    protected Drawable topRow;
    protected Drawable middleRow;
    protected Drawable bottomRow;
    protected Drawable singleRow;
    /**
     * The row color's theme string, passed to getCustomGradient for the gradient's second color.
     */
    private String gradientRow;

    /**
     * Component initialization with config theme colors.
     *
     * @param context The application context.
     * @param items   The list of records to be displayed.
     * @param args    Array containing topbackground,middleBackground,bottombackground,title color,
     *                subtitle-color,singlerowbackground,titlesize intially it belongs to CurvedList.config
     *                file.
     */
    public CurvedListAdapter(Context context, List<CurvedListItem> items, int[] args) {

        this.items = items;
        this.context = context;

        // Each args entry is a resource id, and a value of zero or less selects the bundled
        // default. At least five entries are required, and the sixth and seventh are optional.
        topRow = ContextCompat.getDrawable(context, args[0] > 0 ? args[0] : R.drawable.toprow);
        middleRow = ContextCompat.getDrawable(context, args[1] > 0 ? args[1] : R.drawable.middlerow);
        bottomRow = ContextCompat.getDrawable(context, args[2] > 0 ? args[2] : R.drawable.bottomrow);
        titleColor =
            ContextCompat.getColor(context, args[3] > 0 ? args[3] : R.color.curvedlist_row_title_color);

        subtitleColor = ContextCompat.getColor(context, args[4] > 0 ? args[4] : R.color.black);

        // With no sixth entry, the single-row background falls back to the top-row choice.
        if (args.length > 5) {
            singleRow = ContextCompat.getDrawable(context, args[5] > 0 ? args[5] : R.drawable.toprow);
        }
        else {
            singleRow = ContextCompat.getDrawable(context, args[0] > 0 ? args[0] : R.drawable.toprow);
        }

        // args[6] is used as a size in sp, not as a resource id.
        if (args.length > 6) {
            titleSize = args[6] > 0 ? args[6] : context.getResources().getInteger(
                    R.integer.int_ui_curvedlist_title_tsize);
        }
        else {
            titleSize = context.getResources().getInteger(R.integer.int_ui_curvedlist_title_tsize);
        }

        // Only drawables that are neither gradient nor layer drawables are passed to
        // resizeToXXhdpi on extra-high-density screens.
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

        rowLayout = R.layout.ui_curvedlist_row;
    }

    /**
     * Component initialization with theme colors.
     *
     * @param context         The application context
     * @param items           The list of records to be displayed
     * @param themedColors    Array containing array of themed colors.
     * @param isThemesEnabled Boolean value used to identify the themes enabled or not
     */
    public CurvedListAdapter(Context context, List<CurvedListItem> items, String[] themedColors,
                             boolean isThemesEnabled) {

        this.items = items;
        this.context = context;
        this.isThemesEnabled = isThemesEnabled;
        // An empty string selects the title color resource for all five themed colors. A null
        // entry, or fewer than five entries, makes construction fail.
        titleColor = themedColors[0].length() > 0 ? ThemeManager.getCustomColor(themedColors[0])
                                                  : ContextCompat.getColor(context,
                                                                           R.color.curvedlist_row_title_color);

        subtitleColor = themedColors[1].length() > 0 ? ThemeManager.getCustomColor(themedColors[1])
                                                     : ContextCompat.getColor(context,
                                                             R.color.curvedlist_row_title_color);

        rowColor = themedColors[2].length() > 0 ? ThemeManager.getCustomColor(themedColors[2])
                                                : ContextCompat.getColor(context,
                                                                         R.color.curvedlist_row_title_color);

        arrowColor = themedColors[3].length() > 0 ? ThemeManager.getCustomColor(themedColors[3])
                                                  : ContextCompat.getColor(context,
                                                          R.color.curvedlist_row_title_color);

        outlineColor = themedColors[4].length() > 0 ? ThemeManager.getCustomColor(themedColors[4])
                                                    : ContextCompat.getColor(context,
                                                            R.color.curvedlist_row_title_color);

        // The swap leaves the larger signed value first. Opaque colors are negative ints, so for
        // example -1 (white) stays ahead of -657931 (0xFFF5F5F5).
        gradientRow = themedColors[2];
        gradientColors[0] = rowColor;
        gradientColors[1] = ThemeManager.getCustomGradient(gradientRow);
        if (gradientColors[0] < gradientColors[1]) {
            int temp = gradientColors[0];
            gradientColors[0] = gradientColors[1];
            gradientColors[1] = temp;
        }

        // All four backgrounds use the same outline, gradient and the values 25 and 1. Only the
        // row type passed to Utils changes.
        topRow = Utils.getGradientRoundRect(Utils.RowType.TOPROW, outlineColor, 25, gradientColors, 1);
        bottomRow =
            Utils.getGradientRoundRect(Utils.RowType.BOTTOMROW, outlineColor, 25, gradientColors, 1);
        middleRow =
            Utils.getGradientRoundRect(Utils.RowType.MIDDLEROW, outlineColor, 25, gradientColors, 1);
        singleRow =
            Utils.getGradientRoundRect(Utils.RowType.SINGLEROW, outlineColor, 25, gradientColors, 1);

        // The themed path always takes the default title size resource.
        titleSize = context.getResources().getInteger(R.integer.int_ui_curvedlist_title_tsize);
        rowLayout = R.layout.ui_curvedlist_row;
    }

    /**
     * A replaced background shows only once ListView calls getView again for the affected rows,
     * and it is not resized for high density.
     */
    public void setTopRow(int rId) {
        topRow = ContextCompat.getDrawable(context, rId);
    }

    public void setTopRow(Drawable topRow) {

        this.topRow = topRow;
    }

    public void setMiddleRow(int rId) {

        middleRow = ContextCompat.getDrawable(context, rId);
    }

    public void setMiddleRow(Drawable middleRow) {

        this.middleRow = middleRow;
    }

    public void setBottomRow(int rId) {

        bottomRow = ContextCompat.getDrawable(context, rId);
    }

    public void setBottomRow(Drawable bottomRow) {

        this.bottomRow = bottomRow;
    }

    public int getCount() {

        return items.size();
    }

    public Object getItem(final int position) {

        return items.get(position);
    }

    /**
     * ListView reads this per position, so a disabled item cannot be clicked or selected.
     */
    @Override
    public boolean isEnabled(int position) {

        return items.get(position).isEnabled();
    }

    public void setRowLayout(int id) {

        rowLayout = id;
    }

    public View getView(final int position, View convertView, final ViewGroup parent) {

        // ListView passes a previously built row as convertView when it can. Only when there is
        // none is a new row inflated.
        if (convertView == null) {
            LayoutInflater inflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(rowLayout, null);
        }

        // Child views are looked up by id on every call because no holder is kept on the row.
        RelativeLayout wrapper = convertView.findViewById(R.id.ui_curvedlist_wrapper);
        // For example, with 4 items, positions 0 to 3 get top, middle, middle and bottom. A lone
        // item gets singleRow instead.
        if (getCount() == 1) {
            wrapper.setBackground(singleRow);
        }
        else if (position == 0) {
            wrapper.setBackground(topRow);
        }
        else if (position == getCount() - 1) {
            wrapper.setBackground(bottomRow);
        }
        else {
            wrapper.setBackground(middleRow);
        }

        // initialize imageview  if needed
        ImageView icon = convertView.findViewById(R.id.ui_curvedlist_icon);
        // shown again on a recycled row that an earlier item without an image hid
        icon.setVisibility(View.VISIBLE);
        // A URL is loaded through Glide first. A drawable icon is used only when there is no URL,
        // and the icon is hidden when there is neither.
        if (items.get(position).getImageURL() != null) {
            Glide.with(context)
                 .load(items.get(position).getImageURL())
                 .into(icon);
        }
        else if (items.get(position).getIcon() != null) {
            // Only a bitmap icon is resized; a vector or shape icon is shown as it is.
            Drawable drawable = items.get(position).getIcon();
            if (ApplicationController.isXXHighResolution) {
                drawable = Utils.resizeToXXhdpi(context, drawable);
            }
            icon.setImageDrawable(drawable);
        }
        else {
            icon.setVisibility(View.GONE);
        }
        TextView title = convertView.findViewById(R.id.ui_curvedlist_title);
        title.setText(items.get(position).getTitle());
        title.setTextColor(titleColor);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, titleSize);
        // The first row's title and icon are pushed down by the top background's extra height. For
        // example, 60 px over a 48 px middle background gives 12 px.
        if (position == 0) {

            // offset the first row's content by the extra height of the top row drawable
            if (topRow.getIntrinsicHeight() > middleRow.getIntrinsicHeight()) {
                title.setPadding(0, topRow.getIntrinsicHeight() - middleRow.getIntrinsicHeight(), 0, 0);
                icon.setPadding(0, topRow.getIntrinsicHeight() - middleRow.getIntrinsicHeight(), 0, 0);
            }
        }

        // The subtitle view is optional in the row layout, so a custom layout may leave it out.
        TextView subTitle = convertView.findViewById(R.id.ui_curvedlist_subTitle);

        // Updated whenever the row layout has a subtitle view; hidden for an item without one.
        if (subTitle != null) {
            // initializing subtitle TextView if needed
            subTitle.setVisibility(items.get(position).getSubTitle() != null ? View.VISIBLE : View.GONE);
            subTitle.setText(items.get(position).getSubTitle());
            subTitle.setTextColor(subtitleColor);
        }

        // The arrow is changed only when themes are enabled. Otherwise the layout's own visibility
        // and image stay in place.
        ImageView arrowView = convertView.findViewById(R.id.ui_curvedlist_arrowimage);

        if (isThemesEnabled) {    //apply themecolors when themes are enabled..
            arrowView.setColorFilter(arrowColor);
            arrowView.setVisibility(View.VISIBLE);
        }

        // A new listener replaces the previous one each time this row is built. It captures this
        // call's title view and swaps its background as the wrapper's focus changes.
        wrapper.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                title.setBackground(ContextCompat.getDrawable(context, R.drawable.focus_text));
            }
            else {
                title.setBackground(ContextCompat.getDrawable(context, R.drawable.transparent_background));
            }
        });
        return convertView;
    }

    /**
     * This returns the default 40-by-40 density-scaled config whenever no imageConfig has been
     * set.
     */
    public Utils.ImageConfig getImageSize() {

        return imageConfig == null ? imageConfigDefault : imageConfig;
    }

    /**
     * The id is just the position, so it shifts when items before it change.
     */
    public long getItemId(int position) {

        return position;
    }

    /**
     * BaseAdapter's getItemViewType returns 0 unless it is overridden, so only one of the two
     * declared types is ever used.
     */
    public int getViewTypeCount() {

        return 2;
    }
}
