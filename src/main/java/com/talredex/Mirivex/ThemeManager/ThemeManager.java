package com.talredex.Mirivex.ThemeManager;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talredex.Mirivex.ApplicationController.ApplicationController;

/**
 * The app's theme: colours and text styles from the theme feed. A colour key that the feed
 * does not give falls back to the app's colour resource of that name, else to black.
 */
public class ThemeManager {

    /**
     * An empty theme until one loads, so the getters work from the start and every colour falls
     * back to resources.
     */
    private static Themes themes = new Themes();

    /**
     * Package-private, so only classes in this package can swap the theme.
     */
    static void setThemes(Themes loaded) {
        themes = loaded;
    }

    public static int getCustomColor(String key) {
        return color(themes.colors.get(key), key);
    }

    public static int getCustomGradient(String key) {
        return color(themes.gradients.get(key), key);
    }

    /**
     * Order: the feed value if Color.parseColor accepts it, then the app colour resource named
     * key, then black. A key with no feed entry and no R.color of that name gives Color.BLACK.
     */
    private static int color(String value, String key) {
        if (value != null) {
            try {
                return Color.parseColor(value);
            } catch (IllegalArgumentException ignored) {
            }
        }
        Context context = ApplicationController.getContext();
        // getIdentifier returns 0 when no resource of that name exists.
        int id = context.getResources().getIdentifier(key, "color", context.getPackageName());
        return id == 0 ? Color.BLACK : context.getColor(id);
    }

    /** Applies the theme's styles to the view and every view inside it, by their id names. */
    public static void changeTheme(Context context, View view) {
        // View.NO_ID is -1; only positive ids can have a resource entry name.
        if (view.getId() != View.NO_ID && view.getId() > 0) {
            try {
                String name = context.getResources().getResourceEntryName(view.getId());
                Themes.Style style = themes.styles.get(name);
                if (style != null && style.background != null) {
                    view.setBackgroundColor(Color.parseColor(style.background));
                }
                if (view instanceof TextView) {
                    changeTextStyle(context, (TextView) view, name);
                }
            } catch (android.content.res.Resources.NotFoundException ignored) {
                // ids made in code have no name
            }
        }
        // Recurses depth-first, so every descendant is styled, not only direct children.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                changeTheme(context, group.getChildAt(i));
            }
        }
    }

    /** Applies the theme's text colour and size for that id name, if it has them. */
    public static void changeTextStyle(Context context, TextView textView, String resEntryName) {
        Themes.Style style = themes.styles.get(resEntryName);
        if (style == null) {
            return;
        }
        if (style.textColor != null) {
            textView.setTextColor(Color.parseColor(style.textColor));
        }
        // A size of 0 (the float default when the feed gives none) keeps the layout's size; sizes
        // are in sp.
        if (style.textSize > 0) {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, style.textSize);
        }
    }
}
