package com.talredex.Mirivex.FeedDownloader;

/** Told when a feed was downloaded (or taken from the cache) and parsed; the code is the HTTP status. */
public interface OnFeedRetreivedListener {
    /**
     * -1 when the feed could be neither downloaded nor read from the cache; a 304 served from the
     * cache comes as 200.
     */
    void onFeedRetrevied(int httpStatus);
}
