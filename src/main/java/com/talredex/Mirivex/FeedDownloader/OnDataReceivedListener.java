package com.talredex.Mirivex.FeedDownloader;

/** Result of an {@link AsyncRequestTask}. */
public interface OnDataReceivedListener {
    /**
     * Called on the main thread; for status 400 or more the body is the error text, "" when there
     * is none.
     */
    void onDataReceived(int httpStatus, String body);

    /**
     * httpStatus is 0 when the connection failed before any reply.
     */
    void onDataReceiveError(int httpStatus, int requestId, String error);
}
