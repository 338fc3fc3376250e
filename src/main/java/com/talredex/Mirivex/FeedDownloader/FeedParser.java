package com.talredex.Mirivex.FeedDownloader;

/** Reads a downloaded feed into its model, which its owner then takes from it. */
public interface FeedParser {
    /**
     * May throw; the download task logs it and still reports the HTTP status.
     */
    void parse(String feed) throws Exception;

    /** The model read by the last parse, handed to a Gson listener when the parser reads its feed. */
    default Object getParsedData() {
        // Parsers used only with an OnFeedRetreivedListener need not override this.
        return null;
    }
}
