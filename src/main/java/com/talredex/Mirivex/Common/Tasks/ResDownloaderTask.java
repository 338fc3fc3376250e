package com.talredex.Mirivex.Common.Tasks;

import android.content.Context;
import android.content.Intent;

import com.talredex.Mirivex.ApplicationController.ApplicationController;
import com.talredex.Mirivex.BGService.Service.ImageFeedDownloadService;
import com.talredex.Mirivex.R;
import com.talredex.Mirivex.Utils.Utils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Fetches the zip of resource images for this screen density. The download and unzip run in
 * {@link ImageFeedDownloadService}; the task is completed once the service has taken the work.
 */
public class ResDownloaderTask {

    private boolean completed;

    public void execute(Context context) {
        Map<String, String> params = new HashMap<>();
        // The resolution picks the zip made for this screen density.
        params.put("res", ApplicationController.resolution);
        Intent intent = new Intent(context, ImageFeedDownloadService.class)
                .putExtra("strURL", Utils.buildFeedUrl(context, R.string.resImagesFeed, params))
                .putExtra("downloadPath", new File(context.getCacheDir(), "resimages.zip").getAbsolutePath());
        // startService returns null when the service cannot be found, and completed is then false.
        // True only means the service took the intent, not that the download or unzip is done.
        completed = context.startService(intent) != null;
    }

    public boolean isCompleted() {
        return completed;
    }
}
