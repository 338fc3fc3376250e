package com.talredex.Mirivex.Directory.Parser;

import com.google.gson.Gson;
import com.talredex.Mirivex.Directory.Model.Category;
import com.talredex.Mirivex.Directory.Model.Contact;
import com.talredex.Mirivex.FeedDownloader.FeedParser;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * Reads the directory feed (JSON): {"internationalFormatting": bool, "contacts": [Contact, ...]}. With
 * international formatting the phones' displayNumber and callNumber are used as given.
 */
public class DirectoryFeedParser implements FeedParser {

    /**
     * Cleared and refilled in place, never replaced, so getData hands out one list for the
     * parser's lifetime; parse changes it only while holding its lock.
     */
    private final List<Contact> data = new ArrayList<>();
    private boolean internationalFormatting;

    private static class Feed {
        boolean internationalFormatting;
        List<Contact> contacts;
    }

    @Override
    public void parse(String feed) {
        // Gson gives null for an empty feed; the list is then emptied and international formatting
        // is off.
        Feed parsed = new Gson().fromJson(feed, Feed.class);
        synchronized (data) {
            data.clear();
            if (parsed != null && parsed.contacts != null) {
                data.addAll(parsed.contacts);
            }
        }
        internationalFormatting = parsed != null && parsed.internationalFormatting;
    }

    /** The contacts read (empty before a feed is read); the same list on every call. */
    public List<Contact> getData() {
        return data;
    }

    public boolean isInterNationalFormatting() {
        return internationalFormatting;
    }

    /** The categories of the contacts read: their tags, each once, in alphabetical order. */
    public ArrayList<Category> getCategories() {
        // Case-insensitive set: "News" and "news" count once, and the spelling met first is kept.
        TreeSet<String> tags = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        for (Contact contact : data) {
            // Tags are comma-separated; blank pieces are skipped, so "Arts, ,Music" gives Arts and
            // Music.
            for (String tag : contact.getTags().split(",")) {
                if (!tag.trim().isEmpty()) {
                    tags.add(tag.trim());
                }
            }
        }
        ArrayList<Category> categories = new ArrayList<>();
        for (String tag : tags) {
            categories.add(new Category(tag));
        }
        return categories;
    }
}
