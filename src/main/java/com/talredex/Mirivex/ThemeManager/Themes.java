package com.talredex.Mirivex.ThemeManager;

import java.util.HashMap;
import java.util.Map;

/**
 * The theme feed: named colours ("#RRGGBB" or "#AARRGGBB"), named gradient colours, and text
 * styles by view id name.
 */
public class Themes {

    /**
     * Any field may be absent: null colours and a textSize of 0 leave that property alone.
     */
    public static class Style {
        public String textColor;
        public String background;
        public float textSize;
    }

    /**
     * Initialised here so a feed that omits a section still leaves an empty map rather than null.
     */
    public Map<String, String> colors = new HashMap<>();
    public Map<String, String> gradients = new HashMap<>();
    public Map<String, Style> styles = new HashMap<>();

    public Themes() {
    }
}
