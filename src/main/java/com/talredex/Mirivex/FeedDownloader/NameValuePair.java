package com.talredex.Mirivex.FeedDownloader;

/** One name=value parameter of a feed URL or a form post. */
public interface NameValuePair {
    /**
     * Turned into a form body by Utils.encodePostBody in DownloadOrRetreiveTask.
     */
    String getName();

    String getValue();
}
