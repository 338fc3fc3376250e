/*
 * Fetches one feed in the background, turns its text into a model and reports the HTTP status on
 * the main thread. doInBackground picks where the text comes from: a fresh 200 reply, the cached
 * file on a 304, or the cached file after an I/O failure. The text then goes to the parser if one
 * was given, otherwise to Gson with modelClass. onPostExecute gives the feed listener the status
 * alone, or else gives the Gson listener the model. setCacheMode and setGzipMode must be called
 * before execute, because only doInBackground reads them.
 */
package com.talredex.Mirivex.FeedDownloader;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.talredex.Mirivex.Utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.zip.GZIPInputStream;

/**
 * Downloads a feed and reads it into its model: a Gson model class, or a {@link FeedParser}.
 * <ul>
 * <li>Cache mode: each good reply is kept under the cache key, and its Last-Modified time under the
 * last-modified key; the next request sends If-Modified-Since, and a 304 reply reads the kept feed
 * and is reported as 200.</li>
 * <li>Offline: with useCacheOffline set, a feed that can't be reached is read from the cache.</li>
 * </ul>
 */
public class DownloadOrRetreiveTask extends AsyncTask<Void, Void, Integer> {

    private static final String TAG = "DownloadOrRetreiveTask";

    /**
     * One file per cache key, in a "feeds" folder of the app's cache directory. The last-modified
     * time is kept apart, through Utils, under its own key.
     */
    private final File cacheFile;
    private final String lastModifiedKey;
    private final String url;
    private final boolean useCacheOffline;
    private final Class<?> modelClass;
    private final FeedParser parser;
    private final OnGsonRetreivedListener gsonListener;
    private final OnFeedRetreivedListener feedListener;
    /**
     * Off unless set, so replies are then neither cached nor sent with If-Modified-Since;
     * useCacheOffline can still read a file already there.
     */
    private boolean cacheMode;
    private Object model;
    private String method;
    private byte[] postBody;
    private boolean gzipMode;

    public DownloadOrRetreiveTask(Context context, String cacheKey, String lastModifiedKey, String requestName,
                                  String url, Object model, Class<?> modelClass, boolean useCacheOffline,
                                  OnGsonRetreivedListener listener) {
        this(context, cacheKey, lastModifiedKey, url, modelClass, null, useCacheOffline, listener, null);
    }

    /** A JSON feed that its own parser reads; the listener gets the parser's model. */
    public DownloadOrRetreiveTask(Context context, String cacheKey, String lastModifiedKey, String requestName,
                                  String url, Object model, Class<?> modelClass, FeedParser parser,
                                  boolean useCacheOffline, OnGsonRetreivedListener listener) {
        // doInBackground prefers the parser over modelClass, so with a parser the listener
        // receives parser.getParsedData().
        this(context, cacheKey, lastModifiedKey, url, modelClass, parser, useCacheOffline, listener, null);
    }

    public DownloadOrRetreiveTask(Context context, String cacheKey, String lastModifiedKey, String url,
                                  FeedParser parser, boolean useCacheOffline, OnFeedRetreivedListener listener) {
        // Only the status reaches the listener; the parsed data stays in the parser, for the
        // caller to take.
        this(context, cacheKey, lastModifiedKey, url, null, parser, useCacheOffline, null, listener);
    }

    /** Sends the parameters url-encoded as the body of the given method (e.g. "POST"). */
    public DownloadOrRetreiveTask(Context context, String cacheKey, String lastModifiedKey, String url,
                                  List<NameValuePair> params, String method, FeedParser parser, boolean useCacheOffline,
                                  OnFeedRetreivedListener listener) {
        this(context, cacheKey, lastModifiedKey, url, null, parser, useCacheOffline, null, listener);
        this.method = method;
        // The parameters are encoded once here. A non-null postBody is what switches
        // doInBackground to this method and form body; the other constructors leave it null.
        this.postBody = Utils.encodePostBody(params).getBytes(StandardCharsets.UTF_8);
    }

    private DownloadOrRetreiveTask(Context context, String cacheKey, String lastModifiedKey, String url,
                                   Class<?> modelClass, FeedParser parser, boolean useCacheOffline,
                                   OnGsonRetreivedListener gsonListener, OnFeedRetreivedListener feedListener) {
        this.cacheFile = new File(new File(context.getCacheDir(), "feeds"), cacheKey);
        this.lastModifiedKey = lastModifiedKey;
        this.url = url;
        this.modelClass = modelClass;
        this.parser = parser;
        this.useCacheOffline = useCacheOffline;
        this.gsonListener = gsonListener;
        this.feedListener = feedListener;
    }

    public void setCacheMode(boolean cacheMode) {
        this.cacheMode = cacheMode;
    }

    /** Asks for a gzip-compressed reply and unpacks it. */
    public void setGzipMode(boolean gzipMode) {
        this.gzipMode = gzipMode;
    }

    public AsyncTask<Void, Void, Integer> execute() {
        // AsyncTask.execute queues the task on the serial executor, so downloads started this way
        // run one after another.
        return super.execute();
    }

    @Override
    protected Integer doInBackground(Void... voids) {
        int status;
        String feed = null;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // A conditional request is made only when a cached file exists, because a 304 reply
            // carries no body. The stored value is parsed as milliseconds since the epoch, the
            // unit setIfModifiedSince takes.
            if (cacheMode && lastModifiedKey != null && cacheFile.isFile()) {
                connection.setIfModifiedSince(Long.parseLong(Utils.getLastModifiedTime(lastModifiedKey)));
            }
            if (gzipMode) {
                connection.setRequestProperty("Accept-Encoding", "gzip");
            }
            if (postBody != null) {
                connection.setRequestMethod(method);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(postBody);
                }
            }
            status = connection.getResponseCode();
            if (status == HttpURLConnection.HTTP_OK) {
                // Decoding follows the reply's Content-Encoding, not gzipMode, so a server that
                // ignores the request header is still read as plain text.
                try (InputStream in = "gzip".equalsIgnoreCase(connection.getContentEncoding())
                        ? new GZIPInputStream(connection.getInputStream()) : connection.getInputStream()) {
                    feed = AsyncRequestTask.readAll(in);
                }
                // A fresh reply overwrites the cached file and its stored time; getLastModified
                // gives 0 when the header is absent.
                if (cacheMode) {
                    write(feed);
                    if (lastModifiedKey != null) {
                        Utils.setLastModifiedTime(lastModifiedKey, connection.getLastModified());
                    }
                }
            } else if (status == HttpURLConnection.HTTP_NOT_MODIFIED && cacheFile.isFile()) {
                // The cached text stands in for the missing body, and the status becomes 200 so
                // the listener treats it as a normal reply. A 304 with no cached file leaves feed
                // null and reports 304.
                feed = read();
                status = HttpURLConnection.HTTP_OK;
            }
            connection.disconnect();
        } catch (IOException e) {
            Log.w(TAG, url + ": " + e);
            // -1 means no reply at all. With useCacheOffline and a cached file it becomes 200 and
            // the cached text is used; if that read fails too, it stays -1.
            status = -1;
            if (useCacheOffline && cacheFile.isFile()) {
                try {
                    feed = read();
                    status = HttpURLConnection.HTTP_OK;
                } catch (IOException ignored) {
                }
            }
        }
        // Any other status, such as 404 or 500, leaves feed null, so the model stays null and the
        // listener gets that status.
        if (feed != null) {
            try {
                if (parser != null) {
                    parser.parse(feed);
                    model = parser.getParsedData();
                } else {
                    model = new Gson().fromJson(feed, modelClass);
                }
            } catch (Exception e) {
                // A feed that can't be parsed is only logged: the status, e.g. 200, is still
                // returned, with a null model.
                Log.w(TAG, url + " could not be read: " + e);
            }
        }
        return status;
    }

    @Override
    protected void onPostExecute(Integer status) {
        if (feedListener != null) {
            feedListener.onFeedRetrevied(status);
        } else if (gsonListener != null) {
            gsonListener.onGsonReceived(model, status);
        }
    }

    private void write(String feed) throws IOException {
        cacheFile.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(cacheFile)) {
            out.write(feed.getBytes(StandardCharsets.UTF_8));
        }
    }

    private String read() throws IOException {
        try (InputStream in = new FileInputStream(cacheFile)) {
            return AsyncRequestTask.readAll(in);
        }
    }
}
