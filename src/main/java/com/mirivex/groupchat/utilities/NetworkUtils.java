package com.mirivex.groupchat.utilities;

import android.util.Log;

import com.talredex.Mirivex.FeedDownloader.AsyncRequestTask;
import com.talredex.Mirivex.FeedDownloader.BasicNameValuePair;
import com.talredex.Mirivex.FeedDownloader.NameValuePair;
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

/** Posts of the group chat, made on the calling (background) thread. */
public class NetworkUtils {

    /** The url-encoded form body of these fields. */
    public static String getEntity(Map<String, String> args) {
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
            return getReply(connection);
        } catch (IOException e) {
            Log.w("NetworkUtils", url + ": " + e);
            return null;
        }
    }

    /** The body of the connection's reply, or null when the reply is not a 200 one. */
    public static String getReply(HttpURLConnection connection) throws IOException {
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
            return null;
        try (InputStream in = connection.getInputStream()) {
            return AsyncRequestTask.readAll(in);
        }
    }
}
