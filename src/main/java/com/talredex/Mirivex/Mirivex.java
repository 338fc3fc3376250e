/*
 * Runs the app's launch sequence: a fullscreen splash with an animated dot image, an optional
 * request for external storage permission, then a chain of feed loads (theme, then resource
 * images, then config) driven by an inner task object whose retrieveData starts the next stage
 * from each stage's success path. A static Timer ticks on a background thread and posts a runnable
 * to the main-thread handler, which swaps dot drawables until the config feed is accepted. An
 * accepted config is copied into ApplicationController static fields and DataManager, after which
 * the main screen is started and this activity finishes. A failed stage shows a retry dialog that
 * repeats the stage last requested.
 */
package com.talredex.Mirivex;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.mirivex.groupchat.mvp.DataManager;
import com.mirivex.groupchat.mvp.data.GroupMember;
import com.mirivex.groupchat.mvp.database.GroupDB;
import com.mirivex.groupchat.utilities.Constants;
import com.talredex.Mirivex.ApplicationController.ApplicationController;
import com.talredex.Mirivex.Common.Tasks.ResDownloaderTask;
import com.talredex.Mirivex.Config.Model.Config;
import com.talredex.Mirivex.Config.Parser.ConfigFeedParser;
import com.talredex.Mirivex.District.Activity.DistrictCategoryActivity;
import com.talredex.Mirivex.FeedDownloader.DownloadOrRetreiveTask;
import com.talredex.Mirivex.FeedDownloader.OnFeedRetreivedListener;
import com.talredex.Mirivex.ThemeManager.ThemeLoader;
import com.talredex.Mirivex.ThemeManager.Themes;
import com.talredex.Mirivex.Utils.Utils;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Launcher activity of the application.
 * 1. downloads the theme feed, then the resource images, then the config feed
 * 2. opens the main screen for the primary or secondary UI chosen by the config
 * 3. if a feed can not be retrieved, shows a retry alert dialog;
 * cancelling it closes the activity
 */
public class Mirivex extends AppCompatActivity {

    /**
     * Set to true only when the config feed is accepted; the dot runnable reads it on each tick
     * and stops the animation once it is true.
     */
    private volatile boolean feedDataRetrieved;

    private ImageView loadingDots;
    private Context context;
    private DownloadOrRetreiveTask downloadTask;
    private final String TAG = "Launcher Activity";

    /**
     * Nine frames; the runnable advances the counter before indexing, so it shows entries 1
     * through 8 in turn and then wraps the counter back to 0.
     */
    private final int[] loadingDotImages = new int[]{R.drawable.dot_a, R.drawable.dot_b, R.drawable.dot_c,
            R.drawable.dot_d, R.drawable.dot_e, R.drawable.dot_f, R.drawable.dot_g, R.drawable.dot_h,
            R.drawable.dot_i};

    /**
     * Static, so it is shared by every instance of this activity; startTimer stops any existing
     * timer before replacing it.
     */
    private static Timer timer;

    /**
     * Created during construction on the main thread, so runnables posted from the timer thread
     * run on the UI thread, where the ImageView may be touched.
     */
    private final Handler progressHandler = new Handler();

    private int dotCounter;

    /**
     * Because the counter is reset to 0 whenever it reaches 8, the first condition holds on every
     * tick and the else branch runs once feedDataRetrieved is true. Example: counter 7 becomes 8,
     * frame 8 is shown, and the counter is reset to 0.
     */
    private final Runnable runnable = new Runnable() {
        public void run() {
            if (dotCounter++ < 8 && !feedDataRetrieved) {
                loadingDots.setImageDrawable(ContextCompat.getDrawable(context,
                        loadingDotImages[dotCounter]));
                loadingDots.invalidate();
                if (dotCounter == 8)
                    dotCounter = 0;
            } else {
                // Stops future ticks and drops any runnable already queued, so the animation halts
                // after the config is accepted.
                stopTimer();
                progressHandler.removeCallbacks(runnable);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.main);
        context = this;
        RelativeLayout layout = findViewById(R.id.main_mainlayout);
        loadingDots = findViewById(R.id.main_image);
        // Runs before any feed is requested: it compares the stored time zone with the device's
        // and resets group event timestamps if they differ.
        checkGroupsTimeZone();
        // The permission is requested only when the resource flag is on, the SD card is
        // accessible, the permission is not yet granted, and the user has not declined before. In
        // that case onCreate returns early, and the feed chain starts from
        // onRequestPermissionsResult instead. When the permission is already granted, images are
        // cached in a hidden folder named after the package in external storage. Otherwise
        // ImageCacheDir keeps its existing value.
        if (getResources().getBoolean(R.bool.checkPermissions) && (Utils.isSDCardAccessible())) {
            int permissionCheck = ContextCompat.checkSelfPermission(context,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                if (!ApplicationController.getPrefs().getBoolean("use_internal_storage", false)) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
                    return;
                }
            }
            else {
                ApplicationController.ImageCacheDir = Environment.getExternalStorageDirectory() + File.separator + "." + ApplicationController.getContext().getPackageName();
            }
        }

        // Every launch path begins the chain at the theme stage; each later stage is started from
        // the previous stage's success path.
        InstanceFeedDownloaderTask task = new InstanceFeedDownloaderTask();
        task.retrieveData(InstanceFeedDownloaderTask.REQUEST_THEME);
        ApplicationController.sendTrackerAppScreen(this,"App-Launched");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restarts the dot animation from the beginning on each resume, and startTimer replaces
        // any timer left running.
        dotCounter = 0;
        startTimer();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[],
                                           @NonNull int[] grantResults) {
        // The feed chain continues whatever the answer. A denial is stored as
        // use_internal_storage, so later launches skip the request, and ImageCacheDir is left
        // unchanged.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            ApplicationController.ImageCacheDir = Environment.getExternalStorageDirectory() + File.separator + "." + ApplicationController.getContext().getPackageName();
        } else { // Permission was denied or request was cancelled
            ApplicationController.getPrefs().edit().putBoolean("use_internal_storage", true).apply();
        }
        InstanceFeedDownloaderTask task = new InstanceFeedDownloaderTask();
        task.retrieveData(InstanceFeedDownloaderTask.REQUEST_THEME);
    }

    @Override
    protected void onDestroy() {
        // Clears queued dot runnables, stops the timer and cancels the current download so no
        // callback keeps working after the activity is gone.
        super.onDestroy();
        if (progressHandler != null)
            progressHandler.removeCallbacksAndMessages(null);
        stopTimer();

        if (downloadTask != null)
            downloadTask.cancel(true);
    }

    /**
     * Only acts when a group user id is set. The stored zone defaults to the current one, so a
     * first run counts as unchanged and only stores the id. Example: stored "Europe/Paris" while
     * the device now reports "Asia/Tokyo" takes the else branch, which stores the new id and sets
     * the event timestamp of every group returned for that user to "0".
     */
    private void checkGroupsTimeZone() {
        if (!TextUtils.isEmpty(Constants.GroupUID)) {
            String previousTimeZone = DataManager.getInstance().getString("key_timezone", TimeZone.getDefault().getID());

            if (!TextUtils.isEmpty(previousTimeZone) && previousTimeZone.equalsIgnoreCase(TimeZone.getDefault().getID())) {
                DataManager.getInstance().setString("key_timezone", TimeZone.getDefault().getID());
            } else {
                DataManager.getInstance().setString("key_timezone", TimeZone.getDefault().getID());
                List<GroupMember> groupMembers = GroupDB.getInstance().getAllGroups(Constants.GroupUID);
                if (groupMembers != null && !groupMembers.isEmpty()) {
                    for (GroupMember member : groupMembers) {
                        GroupDB.getInstance().addEventTimestamp(member.getGroupId(), "0");
                    }
                }
            }
        }
    }

    private void startTimer() {
        // The timer is static: a running one (from an earlier onResume) is stopped before the
        // reference is replaced, so no timer is left ticking.
        stopTimer();
        timer = new Timer("tickTimer");
        // The first tick comes after 1000 ms, then one every 300 ms. The TimerTask runs on the
        // timer's own thread, so it only posts the runnable to the handler and never touches views
        // itself.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                progressHandler.post(runnable);
            }
        }, 1000, 300);
    }

    private void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }
    /**
     * Holds the current stage in requestedFeed so the retry dialog can repeat it. It also keeps
     * the config parser across retries.
     */
    private class InstanceFeedDownloaderTask {

        static final int REQUEST_THEME = 0x00;
        static final int REQUEST_APP_IMAGES = 0x01;
        static final int REQUEST_CONFIG = 0x02;

        private int requestedFeed;
        private ConfigFeedParser configFeedParser;

        void retrieveData(int mode) {
            requestedFeed = mode;
            String feedUrl;
            Context context = ApplicationController.getContext();
            switch (mode) {
                // isCompleted is checked as soon as execute returns. A true result moves on to the
                // config stage; otherwise the retry dialog is offered for this stage.
                case REQUEST_APP_IMAGES: {
                    ResDownloaderTask resDownloaderTask = new ResDownloaderTask();
                    resDownloaderTask.execute(context);
                    if (resDownloaderTask.isCompleted()) {
                        Log.i(TAG, "Res Image Download complete");
                        retrieveData(REQUEST_CONFIG);
                    } else {
                        AlertDialog alertDialog = getRetryAlertDialog();
                        if (alertDialog != null) {
                            alertDialog.show();
                        }
                    }
                    break;
                }
                case REQUEST_THEME: {
                    Map<String, String> params = new HashMap<>();
                    params.put("platform", "android");
                    
                    feedUrl = Utils.buildFeedUrl(context, R.string.themefeed, params);
                    // The theme stage has no success check here: any message handled by this
                    // callback advances the chain to the resource images.
                    ThemeLoader listener = new ThemeLoader(context, new Handler(new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message msg) {
                            Log.i(TAG, "Theme Feed Retrieved");
                            retrieveData(REQUEST_APP_IMAGES);
                            return true;
                        }
                    }));
                    // downloadTask is replaced at each stage, so onDestroy cancels only the most
                    // recent download.
                    downloadTask = new DownloadOrRetreiveTask(context, "Theme", "Theme", "Theme", feedUrl, new Themes(), Themes.class, false, listener);
                    downloadTask.setCacheMode(true);
                    downloadTask.execute();
                    break;
                }
                case REQUEST_CONFIG: {
                    if (configFeedParser == null) {
                        configFeedParser = new ConfigFeedParser();
                    }
                    // The config URL is built from base URL, feed version and feed name, plus
                    // query parameters for instance name, core version, screen resolution and the
                    // last-modified time of the cached "Config" data.
                    feedUrl = context.getResources().getString(R.string.baseFeedUrl)
                            + context.getResources().getString(R.string.feed_version) + "/"
                            + context.getString(R.string.configFeed)
                            + "?a=1" + "&i=" + getString(R.string.instanceName) + "&v=" + context.getResources().getString(R.string.coreVersion) + "&res=" + ApplicationController.resolution
                            + "&ltime=" +Utils.getLastModifiedTime("Config");

                    downloadTask = new DownloadOrRetreiveTask(context, "Config", "Config", feedUrl, configFeedParser, true, new OnFeedRetreivedListener() {
                        @Override
                        public void onFeedRetrevied(int responseCode) {
                            // Ignores results that arrive after the activity has started
                            // finishing, for example after Cancel was pressed in a retry dialog.
                            if (isFinishing()) {
                                return;
                            }
                            // Accepted only on HTTP 200 with parsed data holding at least one
                            // module; any other outcome offers a retry of the config stage.
                            if (responseCode == HttpURLConnection.HTTP_OK && configFeedParser != null && configFeedParser.getParsedData() != null && !configFeedParser.getParsedData().getModules().isEmpty()) {
                                feedDataRetrieved = true;
                                Log.i(TAG, "Config Feed Retrieved");
                                Config config = configFeedParser.getParsedData();
                                ApplicationController.isDistrictApp = config.getAppType().equalsIgnoreCase("districtlimited");
                                // For an inactive app the renewal dialog is shown and this
                                // activity is not finished. feedDataRetrieved is already true, so
                                // the animation stops.
                                if (config.isInActive()) {
                                    showRenewalDialog(config.getInactiveLink());
                                } else {
                                    ApplicationController.gaAccountId = config.getGaAccountCode();
                                    ApplicationController.primaryUI = configFeedParser.getParsedData().getPrimaryUI();
                                    ApplicationController.secondaryUI = configFeedParser.getParsedData().getSecondaryUI();
                                    ApplicationController.isGroupFlagOn = configFeedParser.getParsedData().isGroupFlagOn();
                                    ApplicationController.groupAppType = configFeedParser.getParsedData().getGroupAppType();
                                    ApplicationController.isDirectoryVisible = config.isDirectoryVisible();
                                    DataManager.getInstance().setBoolean("isBadgeIndicatorOn", configFeedParser.getParsedData().isBadgeIndicatorOn());
                                    DataManager.getInstance().setString("InstanceId", configFeedParser.getParsedData().getInstanceID());
                                    ApplicationController instance = ApplicationController.getInstance();
                                    // With no secondary UI the app is forced into the primary UI.
                                    // Otherwise the saved isPrimaryUI preference decides,
                                    // defaulting to true. Example: an empty secondary UI with the
                                    // preference false still gives primary.
                                    boolean isAppInPrimaryUI = ApplicationController.getPrefs().getBoolean("isPrimaryUI", true);
                                    ApplicationController.setInPrimaryUI(TextUtils.isEmpty(configFeedParser.getParsedData().getSecondaryUI()) ? true : isAppInPrimaryUI);
                                    startActivity(Utils.switchMainScreen(instance, context, ApplicationController.isInPrimaryUI()));
                                    // The category screen is started after the main screen, so it
                                    // opens on top of it; this happens only when the config has
                                    // categories and showCategory (default true) is set.
                                    boolean showCat = ApplicationController.getPrefs().getBoolean("showCategory",true);
                                    if (config.hasCategory() && showCat) {
                                        startActivity(new Intent(context, DistrictCategoryActivity.class));
                                    }
                                    // Removes the launcher from the back stack once the main
                                    // screen has been started.
                                    finish();
                                }
                            } else {
                                AlertDialog alertDialog = getRetryAlertDialog();
                                if (alertDialog != null) {
                                    alertDialog.show();
                                }
                            }
                        }
                    });
                    downloadTask.setCacheMode(true);
                    downloadTask.execute();
                    break;
                }
                default:
                    break;
            }
        }

        /**
         * Uses the activity stored in the outer context field, not the application context used
         * for downloads, and returns null before onCreate has set it. The dialog cannot be
         * cancelled, so the user must press Retry, which repeats requestedFeed, or Cancel, which
         * finishes the activity.
         */
        private AlertDialog getRetryAlertDialog() {
            if (context == null) {
                return null;
            }
            return new AlertDialog.Builder(context)
                    .setMessage("Unable to retrieve data from server! Please try again").setCancelable(false)
                    .setPositiveButton("Retry", (dialog, which) -> retrieveData(requestedFeed))
                    .setNegativeButton("Cancel", (dialog, which) -> finish()).create();
        }

        /**
         * Shows the inactive text from the parsed config. Both OK and cancelling end the process;
         * OK first tries to open the link when it is not empty.
         */
        private void showRenewalDialog(final String link) {
            new android.app.AlertDialog.Builder(context)
                    .setMessage(configFeedParser.getParsedData().getInactiveText())
                    .setTitle(getString(R.string.update))
                    .setPositiveButton("Ok", (dialog, which) -> {
                        if (!TextUtils.isEmpty(link)) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(link));
                            startActivity(intent);
                        }
                        android.os.Process.killProcess(android.os.Process.myPid());
                    })
                    .setOnCancelListener(dialog -> android.os.Process.killProcess(android.os.Process.myPid())).create().show();
        }
    }

}
