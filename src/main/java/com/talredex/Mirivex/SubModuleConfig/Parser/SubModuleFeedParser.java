package com.talredex.Mirivex.SubModuleConfig.Parser;

import com.google.gson.Gson;
import com.talredex.Mirivex.FeedDownloader.FeedParser;
import com.talredex.Mirivex.SubModuleConfig.Model.SubModuleData;

/** Reads the sub-module config feed (JSON) into a {@link SubModuleData}; null until a feed was read. */
public class SubModuleFeedParser implements FeedParser {

    private SubModuleData data;

    @Override
    public void parse(String feed) {
        // Each parse replaces the previous data. Malformed JSON throws from Gson and leaves the
        // previous data in place.
        data = new Gson().fromJson(feed, SubModuleData.class);
    }

    public SubModuleData getData() {
        return data;
    }
}
