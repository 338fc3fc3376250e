/*
 * Opens the LinkedIn module (id 58) as the main screen would and checks what it does with the
 * social feed served from a temporary folder on port 8080. Each test first sets v1/socialfeed.json
 * to a page, an empty file or nothing at all; openModule then builds the screen and polls the main
 * looper until either the page's name view or a dialog appears. The ActivityController kept in
 * shown lets a test replay leaving and returning, and dialogMessage reads the text of the latest
 * AlertDialog.
 */
package com.talredex.Mirivex.Social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.talredex.Mirivex.ActivityPicker;
import com.talredex.Mirivex.ApplicationController.ApplicationController;
import com.talredex.Mirivex.Config.Parser.ConfigFeedParser;
import com.talredex.Mirivex.R;
import com.talredex.Mirivex.Social.Linkedin.Activity.LinkedInLogin;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import stubs.FeedServer;

/** The LinkedIn module (58): the social feed's page, the feed's error dialogs, and the forward button's new sign-in. */
@RunWith(RobolectricTestRunner.class)
public class LinkedInLandingTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private FeedServer server;
    /**
     * Only the feed's parent folder exists at the start, so a test that writes nothing gets a 404.
     */
    private File feed;
    /**
     * Controller of the last opened screen, kept to drive lifecycle steps after setup.
     */
    private ActivityController<? extends Activity> shown;

    @Before
    public void startServer() throws Exception {
        File feeds = tmp.newFolder("feeds");
        feed = new File(feeds, "v1/socialfeed.json");
        feed.getParentFile().mkdirs();
        server = new FeedServer(feeds);
        server.start(8080);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Up to 200 rounds of 25 ms (about 5 s), sleeping before each idle; it returns without failing
     * on timeout.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Opens the module as the main screen does, and waits for its feed. */
    private Activity openModule() throws Exception {
        ConfigFeedParser parser = new ConfigFeedParser();
        parser.parse("{\"modules\":[{\"id\":58,\"displayName\":\"LinkedIn\"}]}");
        // Screen class from the picker, given the parsed module entry.
        Class<?> screen = ActivityPicker.getModuleClass(ApplicationController.getContext(), 58, parser.getParsedData().getModules().get(0));
        shown = Robolectric.buildActivity(screen.asSubclass(Activity.class), new Intent().putExtra("ModuleID", 58)).setup();
        Activity landing = shown.get();
        // Stops at whichever comes first, the page or an error dialog, so both the success test
        // and the error tests can use it.
        await(() -> landing.findViewById(R.id.linkedin_ui_name) != null || ShadowDialog.getLatestDialog() != null);
        return landing;
    }

    private static String dialogMessage() {
        // Cast fails if the latest dialog is not an androidx AlertDialog; it must still be
        // showing.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void landingShowsTheSocialFeedsPage() throws Exception {
        Files.write(feed.toPath(), ("{\"name\":\"Mirivex University\",\"headline\":\"Higher education\","
                + "\"updates\":[{\"text\":\"Career fair\",\"date\":\"Dec 3\"},{\"text\":\"Robotics final\",\"date\":\"Nov 28\"}]}").getBytes());
        Activity landing = openModule();
        assertEquals("Mirivex University", ((TextView) landing.findViewById(R.id.linkedin_ui_name)).getText().toString());
        assertEquals("Higher education", ((TextView) landing.findViewById(R.id.linkedin_ui_headline)).getText().toString());
        // The feed holds two updates, so the list should have two rows.
        assertEquals(2, ((ListView) landing.findViewById(R.id.linkedin_ui_updates)).getAdapter().getCount());

        Fragment page = ((FragmentActivity) landing).getSupportFragmentManager().findFragmentById(R.id.ui_fragment);
        shown.pause().stop().restart().resume(); // left and back: the page stays as the user left it
        shadowOf(Looper.getMainLooper()).idle();
        // After leaving and coming back, the same fragment instance must still be there, not a new
        // one.
        assertSame(page, ((FragmentActivity) landing).getSupportFragmentManager().findFragmentById(R.id.ui_fragment));
    }

    @Test
    public void feedErrorsShowTheirDialogs() throws Exception {
        openModule(); // no feed: 404
        assertEquals("Unable to load data. Please check your connection and try again.", dialogMessage());

        // An empty body, unlike a 404, must give the no-data message.
        Files.write(feed.toPath(), new byte[0]);
        // Clears the first dialog so that the latest dialog is the one from the second open.
        ShadowDialog.reset();
        openModule();
        assertEquals("No Data Available", dialogMessage());
    }

    @Test
    public void forwardButtonSignsInToLinkedInAgainWithCredentialsReset() throws Exception {
        Files.write(feed.toPath(), "{\"name\":\"Mirivex University\"}".getBytes());
        Activity landing = openModule();
        // Stores a token under LIKEDIN_OAUTH so that its removal can be seen.
        landing.getSharedPreferences("LIKEDIN_OAUTH", 0).edit().putString("linkedin_t", "old").commit();

        landing.findViewById(R.id.common_topbar_righttext).performClick();
        Intent login = shadowOf(landing).getNextStartedActivity();
        assertEquals(LinkedInLogin.class.getName(), login.getComponent().getClassName());
        assertTrue(login.getBooleanExtra("resetcredentials", false));
        // The forward tap finishes the landing screen as it starts the login.
        assertTrue(landing.isFinishing());
        Robolectric.buildActivity(LinkedInLogin.class, login).setup();
        // Creating LinkedInLogin with resetcredentials set is expected to remove the stored token.
        assertNull(landing.getSharedPreferences("LIKEDIN_OAUTH", 0).getString("linkedin_t", null));
    }
}
