package com.talredex.Mirivex.Utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.talredex.Mirivex.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Downloads a file (a PDF) from a web address to a local path in the background, then opens it
 * in a PDF viewer app (through the app's FileProvider); a toast tells what failed. Started from an
 * activity, or from the application (Utils.downloadPdf), whose viewer opens in a task of its own.
 */
public class DownloadPdfTask extends AsyncTask<Context, Void, Boolean> {

    private final Context context;
    private final String downloadUrl;
    private final String filePath;

    public DownloadPdfTask(Context context, String downloadUrl, String filePath) {
        this.context = context;
        this.downloadUrl = downloadUrl;
        this.filePath = filePath;
    }

    /**
     * Runs off the main thread. The contexts argument is not read; the constructor's context is
     * used.
     */
    @Override
    protected Boolean doInBackground(Context... contexts) {
        File file = new File(filePath);
        file.getParentFile().mkdirs();
        try (InputStream in = new URL(downloadUrl).openStream(); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return true;
        } catch (IOException e) {
            // A failed or partial download leaves no file behind, so a broken PDF is never opened.
            file.delete();
            return false;
        }
    }

    /**
     * Runs on the main thread, where showing toasts and starting activities is allowed.
     */
    @Override
    protected void onPostExecute(Boolean result) {
        if (result) {
            checkPDFApp(new File(filePath));
        } else {
            Toast.makeText(context, R.string.pdfNotDownloaded, Toast.LENGTH_LONG).show();
        }
    }

    /** Opens the file in the PDF viewer app, or tells that there is none. */
    public void checkPDFApp(File file) {
        // The authority must match the FileProvider declared as package name + ".files", and the
        // file must lie under a path it shares. Otherwise getUriForFile throws
        // IllegalArgumentException.
        Intent view = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(FileProvider.getUriForFile(context, context.getPackageName() + ".files", file), "application/pdf")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // A non-activity context, such as the application context from Utils.downloadPdf, needs
        // FLAG_ACTIVITY_NEW_TASK to start an activity.
        if (!(context instanceof Activity)) {
            view.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(view);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.noPdfViewer, Toast.LENGTH_LONG).show();
        }
    }
}
