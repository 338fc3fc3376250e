package com.talredex.Mirivex.Config.Parser;

import com.google.gson.Gson;
import com.talredex.Mirivex.Config.Model.Config;
import com.talredex.Mirivex.FeedDownloader.FeedParser;

/**
 * Reads the config feed (JSON) into a {@link Config}. The last config read is kept for every
 * screen: the launcher parses into its own parser, the others read it from theirs.
 */
public class ConfigFeedParser implements FeedParser {

    /**
     * This is static, so every instance returns the last config parsed, and each parse replaces it
     * for all screens. It is null until the first parse.
     */
    private static Config parsedData;

    @Override
    public void parse(String feed) {
        parsedData = new Gson().fromJson(feed, Config.class);
    }

    public Config getParsedData() {
        return parsedData;
    }
}
