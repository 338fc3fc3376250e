package com.mirivex.groupchat.fileupload;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.mirivex.groupchat.utilities.NetworkUtils;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

/**
 * Posts a photo with its form fields as multipart/form-data, off the main thread: the fields of
 * args, then the file as the part "image" (the name the field "Photo" gives). The callback gets
 * the server's reply (null when there is none) on the main thread.
 */
public class PhotoUploader extends AsyncTask<Void, Void, String> {

    /** What the upload hands back. */
    public interface Callback {
        void onUploaded(String response);
    }

    private static final String TAG = "PhotoUploader";
    /**
     * One boundary for the whole process. It marks where each part ends, so it must never occur in
     * a field value or in the file.
     */
    private static final String BOUNDARY = "----groupchat" + System.nanoTime();

    private final Callback callback;
    private final int type;
    private final String url;
    private final Map<String, String> args;
    private final String filePath;
    private final String fileName;
    private final String messageId;

    /**
     * type: what the photo is for (4: a comment or reply of a message); fileName: the name the
     * server is given (null: the file's own); messageId: the message it belongs to.
     */
    public PhotoUploader(Context context, Callback callback, int type, String url, Map<String, String> args,
                         String filePath, String fileName, String messageId) {
        // context is not kept. type and messageId only label the log line of a failed upload.
        this.callback = callback;
        this.type = type;
        this.url = url;
        this.args = args;
        this.filePath = filePath;
        this.fileName = fileName;
        this.messageId = messageId;
    }

    @Override
    protected String doInBackground(Void... voids) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
            // Closing the stream ends the body before the reply is read.
            try (DataOutputStream out = new DataOutputStream(connection.getOutputStream())) {
                for (Map.Entry<String, String> field : args.entrySet()) {
                    // Each field is its own part: the boundary line, its name header, a blank
                    // line, the value and a CRLF. Values go out as UTF-8 with nothing escaped.
                    out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + field.getKey() + "\"\r\n\r\n"
                            + field.getValue() + "\r\n").getBytes(StandardCharsets.UTF_8));
                }
                // Without a file path the body carries only the fields.
                if (filePath != null) {
                    File file = new File(filePath);
                    String name = fileName != null ? fileName : file.getName();
                    // Guessed from the name's extension. An unknown extension falls back to
                    // application/octet-stream.
                    String contentType = URLConnection.guessContentTypeFromName(name);
                    out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"image\"; filename=\"" + name
                            + "\"\r\nContent-Type: " + (contentType != null ? contentType : "application/octet-stream")
                            + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                    // The whole file is read into memory before it is written.
                    out.write(Files.readAllBytes(file.toPath()));
                    out.write("\r\n".getBytes(StandardCharsets.UTF_8));
                }
                // The boundary with a trailing "--" closes the body. Without it the server cannot
                // tell where the last part ends.
                out.write(("--" + BOUNDARY + "--\r\n").getBytes(StandardCharsets.UTF_8));
            }
            return NetworkUtils.getReply(connection);
        } catch (IOException e) {
            // Any I/O failure, from connecting to reading the reply, ends up here, and the
            // callback then gets null.
            Log.w(TAG, "upload " + type + " of message " + messageId + " to " + url + ": " + e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(String response) {
        // Runs on the main thread, so the callback may touch views.
        callback.onUploaded(response);
    }
}
