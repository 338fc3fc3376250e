package com.talredex.Mirivex.Social.Model;

import java.util.ArrayList;
import java.util.List;

/**
 * The LinkedIn page of a social feed (Gson model): its name, headline and latest updates.
 * Feed: {"name": "", "headline": "", "updates": [{"text": "", "date": ""}]}
 */
public class LinkedinItem {

    /** One update posted on the page. */
    public static class Update {
        /**
         * Gson sets these by field name, so a rename breaks the mapping to "text" and "date".
         */
        private String text;
        private String date;

        public String getText() {
            return text;
        }

        public String getDate() {
            return date;
        }
    }

    private String name;
    private String headline;
    /**
     * Starts empty, so a feed without "updates" still gives a list to loop over.
     */
    private List<Update> updates = new ArrayList<>();

    public String getName() {
        return name;
    }

    public String getHeadline() {
        return headline;
    }

    public List<Update> getUpdates() {
        return updates;
    }
}
