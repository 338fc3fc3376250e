package com.mirivex.groupchat.utilities;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.talredex.Mirivex.FeedDownloader.AsyncRequestTask;
import com.talredex.Mirivex.FeedDownloader.BasicNameValuePair;
import com.talredex.Mirivex.FeedDownloader.NameValuePair;
import com.talredex.Mirivex.FeedDownloader.OnDataReceivedListener;
import com.talredex.Mirivex.Utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Posts of the group chat: on the calling (background) thread, or in the background with the reply read as a model. */
public class NetworkUtils {

    /** Told of the server's reply to a post, on the main thread: the reply read as its model, null when there is none. */
    public interface OnReply<T> {
        void onReply(T reply);
    }

    /** The url-encoded form body of these fields. */
    public static String getEntity(Map<String, String> args) {
        // The pairs follow the map's iteration order.
        List<NameValuePair> pairs = new ArrayList<>();
        for (Map.Entry<String, String> e : args.entrySet())
            pairs.add(new BasicNameValuePair(e.getKey(), e.getValue()));
        return Utils.encodePostBody(pairs);
    }

    /** POSTs the form body to the url; the reply's body, or null when there is no 200 reply. */
    public static String getNetworkResponse(String url, String entity) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(entity.getBytes(StandardCharsets.UTF_8));
            }
            // getResponseCode in getReply sends the request, so it must come after the body is
            // written.
            return getReply(connection);
        } catch (IOException e) {
            Log.w("NetworkUtils", url + ": " + e);
            return null;
        }
    }

    /** The body of the connection's reply, or null when the reply is not a 200 one. */
    public static String getReply(HttpURLConnection connection) throws IOException {
        // The body of any other status is not read.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
            return null;
        try (InputStream in = connection.getInputStream()) {
            return AsyncRequestTask.readAll(in);
        }
    }

    /** POSTs the form in the background (the launcher's AsyncRequestTask); a 200 reply is read as type. */
    public static <T> void post(Context context, String url, Map<String, String> args, Class<T> type, OnReply<T> onReply) {
        // The form is encoded once, now; later changes to args are not sent. 0 is the request id.
        new AsyncRequestTask(context, 0, url, getEntity(args).getBytes(StandardCharsets.UTF_8), new OnDataReceivedListener() {
            @Override
            public void onDataReceived(int httpStatus, String body) {
                // Any status other than 200 reaches the caller as null.
                onReply.onReply(httpStatus == HttpURLConnection.HTTP_OK ? new Gson().fromJson(body, type) : null);
            }

            @Override
            public void onDataReceiveError(int httpStatus, int requestId, String error) {
                Log.w("NetworkUtils", url + ": " + error);
                // Errors also end in onReply with null, so the caller is told in both callbacks.
                onReply.onReply(null);
            }
        }).execute();
    }
}
