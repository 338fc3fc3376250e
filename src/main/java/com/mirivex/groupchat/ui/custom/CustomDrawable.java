package com.mirivex.groupchat.ui.custom;

import android.graphics.drawable.Drawable;

import com.talredex.Mirivex.Utils.Utils;

/** Rounded gradient backgrounds of the group chat: Utils.getGradientRoundRect with a 1 px outline. */
public class CustomDrawable {

    public enum RowType {TOPROW, MIDDLEROW, BOTTOMROW, SINGLEROW}

    public static Drawable getGradientRoundRect(RowType type, int outlineColor, int radius, int[] colors) {
        // Both enums are matched by constant name, so each must keep the same names, or valueOf
        // throws IllegalArgumentException.
        return Utils.getGradientRoundRect(Utils.RowType.valueOf(type.name()), outlineColor, radius, colors, 1);
    }
}
