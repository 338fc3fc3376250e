package com.talredex.Mirivex.Social.parser;

import com.google.gson.Gson;
import com.talredex.Mirivex.FeedDownloader.FeedParser;
import com.talredex.Mirivex.Social.Model.LinkedinItem;

/**
 * Reads the social feed (JSON) into a {@link LinkedinItem}. getModelData() is null until a feed
 * with data was read.
 */
public class SocialFeedParser implements FeedParser {

    private LinkedinItem modelData;

    @Override
    public void parse(String feed) {
        // Each parse replaces the previous model; an empty feed gives null, and malformed JSON
        // throws out of parse.
        modelData = new Gson().fromJson(feed, LinkedinItem.class);
    }

    public Object getModelData() {
        return modelData;
    }
}
