/*
 * Sends one form POST on a background thread and reports on the main thread. doInBackground fills
 * status, reply or error, and onPostExecute reads them to choose the listener method. The caller
 * supplies the already-encoded body bytes; the request id is passed back only on failure.
 */
package com.talredex.Mirivex.FeedDownloader;

import android.content.Context;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** POSTs a url-encoded form body and hands the reply to the listener on the main thread. */
public class AsyncRequestTask extends AsyncTask<Void, Void, Void> {

    private final int requestId;
    private final String url;
    private final byte[] body;
    private final OnDataReceivedListener listener;
    private int status;
    private String reply;
    private String error;

    public AsyncRequestTask(Context context, int requestId, String url, byte[] body, OnDataReceivedListener listener) {
        this.requestId = requestId;
        this.url = url;
        this.body = body;
        this.listener = listener;
    }

    public AsyncTask<Void, Void, Void> execute() {
        // Runs on the shared thread pool, so several requests can be in flight at once instead of
        // queuing on the serial executor.
        return executeOnExecutor(THREAD_POOL_EXECUTOR);
    }

    @Override
    protected Void doInBackground(Void... voids) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            status = connection.getResponseCode();
            // Replies of 400 and above are read from the error stream, which can be null; the
            // reply is then "" rather than null.
            try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                reply = in == null ? "" : readAll(in);
            }
            connection.disconnect();
        } catch (IOException e) {
            // String.valueOf turns a missing message into the text "null", so error is set for
            // every IOException and onPostExecute takes the error path. If the failure came before
            // any response, status is still 0.
            error = String.valueOf(e.getMessage());
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void unused) {
        if (error != null) {
            listener.onDataReceiveError(status, requestId, error);
        } else {
            listener.onDataReceived(status, reply);
        }
    }

    public static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        // All bytes are gathered before decoding, so a UTF-8 character split across two reads
        // still decodes correctly.
        return out.toString("UTF-8");
    }
}
