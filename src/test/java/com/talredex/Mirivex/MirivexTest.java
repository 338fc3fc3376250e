/*
 * Runs the launcher activity against the sample feeds that Screens.serveSampleFeeds serves from
 * the test's temporary folder. It checks that a launch applies the theme, starts the image
 * download service and reads the config before it opens the main screen. Other tests cover a
 * missing, empty or inactive config, a denied storage permission, a changed time zone, an
 * unchanged config, and closing the launcher. Setup grants storage permission, and the config
 * helper rewrites the served config text in place before a launch. Waits go through
 * Screens.waitFor while the launcher's background work runs.
 */
package com.talredex.Mirivex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.test.core.app.ApplicationProvider;

import com.mirivex.groupchat.mvp.DataManager;
import com.mirivex.groupchat.mvp.database.GroupDB;
import com.mirivex.groupchat.utilities.Constants;
import com.talredex.Mirivex.ApplicationController.ApplicationController;
import com.talredex.Mirivex.BGService.Service.ImageFeedDownloadService;
import com.talredex.Mirivex.SubModuleConfig.Screens;
import com.talredex.Mirivex.ThemeManager.ThemeManager;
import com.talredex.Mirivex.Utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.nio.file.Files;
import java.util.TimeZone;

import stubs.FeedServer;

/** The launcher: theme, then images, then config, then the main screen, with its Retry and renewal dialogs. */
@RunWith(RobolectricTestRunner.class)
public class MirivexTest {

    /**
     * The served feeds live under this folder, so a config edit in one test does not reach
     * another.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File feeds;
    private FeedServer server;
    private ApplicationController app;

    @Before
    public void setUp() throws Exception {
        server = Screens.serveSampleFeeds(tmp);
        feeds = server.folder();
        app = ApplicationProvider.getApplicationContext();
        // Granted at the start so a normal launch does not wait on a permission request; the
        // denied-permission test revokes it.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * A plain text replacement in the served config; if from is absent nothing changes, and the
     * launch sees the unchanged file.
     */
    private void config(String from, String to) throws Exception {
        File config = new File(feeds, "v1/config.json");
        Files.writeString(config.toPath(), Files.readString(config.toPath()).replace(from, to));
    }

    @Test
    public void launchGoesThroughThemeImagesAndConfigToTheMainScreen() throws Exception {
        ActivityController<Mirivex> launcher = Robolectric.buildActivity(Mirivex.class).setup();
        // The launcher finishes once it has handed over to the main screen, so finishing marks the
        // end of the whole chain.
        Screens.waitFor(() -> launcher.get().isFinishing());

        assertTrue(launcher.get().isFinishing());
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals("com.talredex.Mirivex.UI.CurveSlide.Curve.CurveUiMainScreen", main.getComponent().getClassName());
        assertEquals(Color.WHITE, ThemeManager.getCustomColor("headertext"));
        assertEquals("coverflow", ApplicationController.secondaryUI);

        // The started service is only recorded, with the zip's URL and its query string, so the
        // test runs the service's handleIntent itself.
        Intent images = shadowOf(app).getNextStartedService();
        assertTrue(images.getStringExtra("strURL").startsWith("http://127.0.0.1:8080/v1/images.zip?"));
        // The service downloads the zip and unzips it where the images override the bundled ones.
        Robolectric.buildIntentService(ImageFeedDownloadService.class, images).create().handleIntent();
        // The unzipped image must land in the image cache folder and then be found by name through
        // getCustomDrawable.
        assertTrue(new File(ApplicationController.ImageCacheDir, "wheellogo.png").isFile());
        assertNotNull(Utils.getCustomDrawable(app, "wheellogo"));
    }

    @Test
    public void missingConfigShowsRetryWhichRepeatsTheStepAndCancelCloses() throws Exception {
        File config = new File(feeds, "v1/config.json");
        File aside = new File(feeds, "config.aside");
        // Moving the config out of the served folder makes the config request fail.
        assertTrue(config.renameTo(aside));
        ActivityController<Mirivex> launcher = Robolectric.buildActivity(Mirivex.class).setup();
        Screens.waitFor(() -> ShadowDialog.getLatestDialog() != null);

        AlertDialog retry = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(retry.isShowing());
        // No screen may be started while the Retry dialog is waiting.
        assertNull(shadowOf(app).getNextStartedActivity());

        // The file is put back before Retry is pressed, so reaching the main screen shows that the
        // button repeats the config step.
        assertTrue(aside.renameTo(config));
        retry.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.waitFor(() -> launcher.get().isFinishing());
        assertEquals("com.talredex.Mirivex.UI.CurveSlide.Curve.CurveUiMainScreen",
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // A config without modules is no better than none; Cancel closes the launcher.
        config("\"modules\": [", "\"none\": [");
        ActivityController<Mirivex> second = Robolectric.buildActivity(Mirivex.class).setup();
        // The first dialog stays the latest until the second launch shows its own, so waiting for
        // a different instance avoids pressing the old one.
        Screens.waitFor(() -> ShadowDialog.getLatestDialog() != retry);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Idling runs whatever the Cancel click queued on the main thread before finishing is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(second.get().isFinishing());
    }

    @Test
    public void inactiveConfigShowsTheRenewalDialog() throws Exception {
        // Sets the inactive flag plus the message and link the renewal dialog shows; each
        // from-text must match the sample config exactly, or the edit does nothing.
        config("\"inActive\": false", "\"inActive\": true");
        config("\"inactiveText\": \"\"", "\"inactiveText\": \"Subscription expired\"");
        config("\"inactiveLink\": \"\"", "\"inactiveLink\": \"https://store.example/renew\"");
        Robolectric.buildActivity(Mirivex.class).setup();
        Screens.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

        android.app.AlertDialog renewal = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Subscription expired", shadowOf(renewal).getMessage().toString());
        // Accepting must open the renewal link in a view intent and kill the app's own process,
        // which the shadow records.
        renewal.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://store.example/renew", view.getData().toString());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void deniedStoragePermissionIsRememberedAndTheLaunchGoesOn() throws Exception {
        // With storage mounted and the permission denied, the launcher is expected to wait for the
        // permission answer, so no service has started yet.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ActivityController<Mirivex> launcher = Robolectric.buildActivity(Mirivex.class).setup();
        assertNull(shadowOf(app).getNextStartedService());

        // The test delivers the denial itself with the launcher's request code, and the launch
        // must then go on and store the internal-storage preference.
        launcher.get().onRequestPermissionsResult(102, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        Screens.waitFor(() -> launcher.get().isFinishing());
        assertTrue(launcher.get().isFinishing());
        assertTrue(ApplicationController.getPrefs().getBoolean("use_internal_storage", false));
    }

    @Test
    public void changedTimeZoneResetsTheGroupsEventTimestamps() throws Exception {
        // GroupUID is static, so the finally block clears it to keep this user out of other tests.
        Constants.GroupUID = "u1";
        try {
            // A group row for the current user with a non-zero event timestamp.
            GroupDB.getInstance().getWritableDatabase().execSQL(
                    "INSERT INTO groups (uid, group_id, event_timestamp) VALUES ('u1', 'g1', '1700000000')");
            // The stored zone differs from the default set next, so the launch sees a time-zone
            // change, stores the new zone and sets the group's timestamp to "0".
            DataManager.getInstance().setString("key_timezone", "Pacific/Kiritimati");
            TimeZone.setDefault(TimeZone.getTimeZone("Europe/Oslo"));
            Robolectric.buildActivity(Mirivex.class).setup();

            assertEquals("Europe/Oslo", DataManager.getInstance().getString("key_timezone", ""));
            assertEquals("0", GroupDB.getInstance().getReadableDatabase()
                    .compileStatement("SELECT event_timestamp FROM groups WHERE group_id = 'g1'").simpleQueryForString());
        } finally {
            Constants.GroupUID = null;
        }
    }

    @Test
    public void unchangedConfigIsReadFromTheCache() throws Exception {
        Robolectric.buildActivity(Mirivex.class).setup();
        // A last-modified time other than "0" shows that the first launch fetched and kept the
        // config.
        Screens.waitFor(() -> !"0".equals(Utils.getLastModifiedTime("Config")));
        assertFalse("0".equals(Utils.getLastModifiedTime("Config")));
        // Clearing the recorded starts makes the later check prove that the second launch opened a
        // screen itself.
        shadowOf(app).clearNextStartedActivities();

        // The server now answers 304 Not Modified; the kept feed still leads to the main screen.
        ActivityController<Mirivex> second = Robolectric.buildActivity(Mirivex.class).setup();
        Screens.waitFor(() -> second.get().isFinishing());
        assertTrue(second.get().isFinishing());
        assertNotNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void closingTheLauncherStopsItsTimer() throws Exception {
        // Counts the live threads named tickTimer before the launcher exists, so the later check
        // is relative and tolerates timers from other tests.
        long before = tickTimers();
        // Runs the full lifecycle down to destroy, with an extra pause and resume in the middle,
        // after which the timers the launcher started must have ended.
        Robolectric.buildActivity(Mirivex.class).setup().pause().resume().pause().stop().destroy();
        Screens.waitFor(() -> tickTimers() <= before);
        assertTrue(tickTimers() <= before);
    }

    /**
     * Scans every thread in the JVM by name, so it counts tickTimer threads from any source, not
     * just this launcher.
     */
    private static long tickTimers() {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().equals("tickTimer") && t.isAlive()).count();
    }
}
