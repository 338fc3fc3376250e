package com.talredex.Mirivex.FeedDownloader;

/** Reads a downloaded feed into its model, which its owner then takes from it. */
public interface FeedParser {
    void parse(String feed) throws Exception;
}
