package com.talredex.Mirivex.XAthletics.Parser;

import com.google.gson.Gson;
import com.talredex.Mirivex.FeedDownloader.FeedParser;
import com.talredex.Mirivex.XAthletics.Model.Campus;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the athletics category feed (JSON): the sports of the campus asked for, and the campuses.
 * Feed: {"campuses":[{"campusID":"3","name":""}],"categories":[{"sportID":"","name":""}]}
 */
public class CategoryFeedParser implements FeedParser {

    /** A sport of the athletics module. */
    public static class Category {
        private String sportID;
        private String name;

        public String getSportID() {
            return sportID;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * Field names match the feed's JSON keys "categories" and "campuses", because Gson maps them
     * by name.
     */
    private static class Feed {
        List<Category> categories;
        ArrayList<Campus> campuses;
    }

    private final List<Category> categories = new ArrayList<>();
    private ArrayList<Campus> campuses;

    @Override
    public void parse(String feed) {
        Feed read = new Gson().fromJson(feed, Feed.class);
        // The list is cleared first, so a second parse replaces the sports instead of appending to
        // them.
        categories.clear();
        // A feed without "categories" leaves the list empty rather than null.
        if (read.categories != null) {
            categories.addAll(read.categories);
        }
        campuses = read.campuses;
    }

    /** The sports read, empty before a feed was read. */
    public List<Category> getCategories() {
        // This is the parser's own list; a later parse clears and refills it in place.
        return categories;
    }

    /** The campuses of the feed, null when it names none. */
    public ArrayList<Campus> getCampuses() {
        return campuses;
    }
}
