package com.talredex.Mirivex.XCampusMap.Parser;

import com.google.gson.Gson;
import com.talredex.Mirivex.FeedDownloader.FeedParser;
import com.talredex.Mirivex.XCampusMap.Model.MapFeed;

/** Reads the campus map feed (JSON) into a {@link MapFeed}; empty until a feed is read. */
public class MapFeedParser implements FeedParser {

    private MapFeed mapFeed = new MapFeed();

    @Override
    public void parse(String feed) {
        // Each parse replaces the whole feed. Gson returns null for an empty string, and that null
        // is then what getMapFeed returns.
        mapFeed = new Gson().fromJson(feed, MapFeed.class);
    }

    public MapFeed getMapFeed() {
        return mapFeed;
    }
}
