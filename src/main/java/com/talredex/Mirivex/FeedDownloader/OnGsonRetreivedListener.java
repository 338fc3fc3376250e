package com.talredex.Mirivex.FeedDownloader;

/** Told when a JSON feed was read into its model (null when it could not be had); the code is the HTTP status. */
public interface OnGsonRetreivedListener {
    /**
     * Called on the main thread; the model may be null even with 200 when the feed could not be
     * read.
     */
    void onGsonReceived(Object model, int httpStatus);
}
