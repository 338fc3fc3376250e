package com.talredex.Mirivex.UI.CurvedList;

import android.graphics.drawable.Drawable;

/**
 * One row of a curved list or grid: a title, an optional subtitle, and an icon given either as an
 * image URL or as a drawable.
 */
public class CurvedListItem {
    /**
     * Only title, imageURL and icon have setters.
     */
    private String title;
    /**
     * subTitle stays null and enabled stays true for every item, since nothing in this class sets
     * them.
     */
    private String subTitle;
    private String imageURL;
    private Drawable icon;
    private boolean enabled = true;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public String getImageURL() {
        return imageURL;
    }

    public void setImageURL(String imageURL) {
        this.imageURL = imageURL;
    }

    public Drawable getIcon() {
        return icon;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
