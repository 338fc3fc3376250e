package com.talredex.Mirivex.Bulletins.Model;

import com.talredex.Mirivex.NewsFeedParser.Model.NewsItem;

import java.util.ArrayList;
import java.util.List;

/** The bulletin feed (JSON): {"item": {"categories": [...], "newsItems": [...]}}. */
public class BulletinsData {

    /**
     * Gson runs the field initialisers, so a feed without "item" still gives an Item with empty
     * lists.
     */
    private Item item = new Item();

    public Item getItem() {
        return item;
    }

    /** The feed's bulletins and the names of their categories. */
    public static class Item {
        /**
         * A feed lacking either key yields an empty list here rather than null.
         */
        private ArrayList<NewsItem> newsItems = new ArrayList<>();
        private ArrayList<String> categories = new ArrayList<>();

        public List<NewsItem> getNewsItems() {
            return newsItems;
        }

        public List<String> getCategories() {
            return categories;
        }
    }
}
