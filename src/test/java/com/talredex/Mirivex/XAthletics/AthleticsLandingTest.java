/*
 * Robolectric tests of the module-2 landing screen and the screens its rows open, driven by sample
 * feeds that a local feed server serves from a fresh temporary folder for each test. Each test
 * opens the landing, waits in shown() until the content is visible and all feed work has finished,
 * then finds a row by its title, taps it, and checks the started intent or opens that screen and
 * reads its list. The server is started in @Before and stopped in @After. Tests that change what
 * the landing loads rewrite files in the v1 folder before they open the module. The helpers depend
 * on a fixed view layout: the rows sit two levels below the scroll view, and a screen's list is
 * the first child of its content pane.
 */
package com.talredex.Mirivex.XAthletics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.talredex.Mirivex.ActivityPicker;
import com.talredex.Mirivex.Admissions.Counselor.Activity.FindCounselor;
import com.talredex.Mirivex.HtmlReferences.Activity.HtmlReferencesActivity;
import com.talredex.Mirivex.R;
import com.talredex.Mirivex.SubModuleConfig.Screens;
import com.talredex.Mirivex.WebView.Activity.URLWebView;
import com.talredex.Mirivex.XAthletics.Activity.Athletics;
import com.talredex.Mirivex.XAthletics.Activity.AthleticsCampusChooser;
import com.talredex.Mirivex.XAthletics.Activity.SportsHeadlines;
import com.talredex.Mirivex.XAthletics.Nuo.Activity.AthleticsDirections;
import com.talredex.Mirivex.XAthletics.Nuo.Activity.AthleticsLanding;
import com.talredex.Mirivex.calculator.activity.PFT_Calculator;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.Map;

import stubs.FeedServer;

/** The Athletics landing (module 2) of the sample feeds: logo, social row, rows and the screens they open, campuses. */
@RunWith(RobolectricTestRunner.class)
public class AthleticsLandingTest {

    /**
     * A new folder for each test, so feed files that one test rewrites are never served to the
     * next one.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The served feed folder. Tests edit its JSON files before the landing opens, so the landing
     * reads the edited content.
     */
    private File v1;
    private FeedServer server;

    @Before
    public void serve() throws Exception {
        // v1 is resolved under the server's own folder so that edits land in the files the server
        // actually serves.
        server = Screens.serveSampleFeeds(tmp);
        v1 = new File(server.folder(), "v1");
    }

    @After
    public void stop() {
        // @After runs even when a test fails, so the server is always shut down.
        server.stop();
    }

    /** The landing once both its feeds (the sub-modules and the categories with the campuses) are in and shown. */
    private static AthleticsLanding shown(AthleticsLanding landing) throws InterruptedException {
        // A visible scroll view alone is not enough, because the landing loads two feeds. The wait
        // also requires that the AsyncTask pool has no running task and an empty queue, so the
        // second feed cannot change the rows after the assertions start.
        ThreadPoolExecutor feeds = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        Screens.waitFor(() -> landing.findViewById(R.id.xathletics_landing_scrollView).getVisibility() == View.VISIBLE
                && landing.findViewById(R.id.common_baseframe_Progress).getVisibility() == View.GONE
                && feeds.getActiveCount() == 0 && feeds.getQueue().isEmpty());
        return landing;
    }

    private static ViewGroup rows(Activity landing) {
        ViewGroup scroll = landing.findViewById(R.id.xathletics_landing_scrollView);
        // The rows container is the first child of the scroll view's single child. If the layout
        // nesting changes, this cast or lookup fails.
        return (ViewGroup) ((ViewGroup) scroll.getChildAt(0)).getChildAt(0);
    }

    /**
     * Collects each row's ui_curvedlist_title text in display order. A row without that view
     * throws NullPointerException.
     */
    private static List<String> titles(ViewGroup rows) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            titles.add(((TextView) rows.getChildAt(i).findViewById(R.id.ui_curvedlist_title)).getText().toString());
        }
        return titles;
    }

    /** Taps the landing's row of that title and returns the intent it started. */
    private static Intent tap(Activity landing, String title) {
        ViewGroup rows = rows(landing);
        // An unknown title gives indexOf -1. getChildAt(-1) returns null, so the tap throws
        // NullPointerException instead of silently doing nothing.
        rows.getChildAt(titles(rows).indexOf(title)).performClick();
        // getNextStartedActivity removes the intent it returns, so each tap sees only what it
        // started itself. It returns null when the row started nothing, which the Media Guide
        // check depends on.
        return shadowOf(landing).getNextStartedActivity();
    }

    private static List<String> listed(Activity screen) throws InterruptedException {
        // The adapter is set only after the screen's feed is parsed, so the helper waits for it.
        // Map rows contribute their "title" entry and other rows their toString(). A map without a
        // title yields the string "null".
        ListView list = (ListView) ((ViewGroup) screen.findViewById(R.id.common_baseframe_contentPane)).getChildAt(0);
        Screens.waitFor(() -> list.getAdapter() != null);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object row = list.getAdapter().getItem(i);
            shown.add(String.valueOf(row instanceof Map ? ((Map<?, ?>) row).get("title") : row));
        }
        return shown;
    }

    private static ListView list(Activity screen) {
        // The same lookup without waiting. It is used for clicks after listed() has already waited
        // on the same screen.
        return (ListView) ((ViewGroup) screen.findViewById(R.id.common_baseframe_contentPane)).getChildAt(0);
    }

    @Test
    public void landingShowsLogoSocialRowRowsAndCampusesButton() throws Exception {
        AthleticsLanding landing = shown(Screens.openModule(2));
        assertEquals(View.VISIBLE, landing.findViewById(R.id.xathletics_landing_logo).getVisibility());
        LinearLayout social = landing.findViewById(R.id.xathletics_landing_sociallayout);
        // Three social icons. Only the second one (index 1) is inspected and tapped.
        assertEquals(3, social.getChildCount());
        assertEquals("Twitter", social.getChildAt(1).getContentDescription());
        // The full row set, shown when no campus has been chosen.
        assertEquals(Arrays.asList("Headlines", "Sports", "Combined Schedule", "Directions", "PFT Calculator",
                "Find a Recruiter", "Tickets", "Media Guide", "Fan Zone"), titles(rows(landing)));
        // The sample feed has two campuses, so the top bar offers the "Campuses" chooser.
        assertEquals("Campuses", ((TextView) landing.findViewById(R.id.common_topbar_righttext)).getText().toString());

        social.getChildAt(1).performClick();
        Intent twitter = shadowOf(landing).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, twitter.getAction());
        // The social icon opens an ACTION_VIEW intent with an external address, not an in-app
        // screen.
        assertEquals("https://twitter.com/mirivexathletics", twitter.getDataString());
    }

    @Test
    public void oneCampusShowsNoCampusesButton() throws Exception {
        File categories = new File(v1, "athletics_categories.json");
        // Deletes the second campus entry from the categories feed before the landing opens, which
        // leaves a single campus.
        Files.writeString(categories.toPath(), Files.readString(categories.toPath())
                .replace(", {\"campusID\": \"4\", \"name\": \"South Campus\"}", ""));
        AthleticsLanding landing = shown(Screens.openModule(2));
        // With one campus, the chooser text is empty and its arrow is hidden.
        assertEquals("", ((TextView) landing.findViewById(R.id.common_topbar_righttext)).getText().toString());
        assertEquals(View.GONE, landing.findViewById(R.id.common_topbar_rightarrow).getVisibility());
    }

    @Test
    public void choosingACampusReloadsItsRowsAndSports() throws Exception {
        Context app = ApplicationProvider.getApplicationContext();
        Intent open = new Intent(app, ActivityPicker.getModuleClass(app, 2, null)).putExtra("ModuleID", 2);
        // The test builds its own controller so it can later pause and resume this same landing
        // instance.
        ActivityController<AthleticsLanding> controller = Robolectric.buildActivity(AthleticsLanding.class, open).setup();
        AthleticsLanding landing = shown(controller.get());
        landing.findViewById(R.id.common_topbar_righttext).performClick();
        Intent choose = shadowOf(landing).getNextStartedActivity();
        AthleticsCampusChooser chooser = Screens.open(choose);
        assertEquals(Arrays.asList("North Campus", "South Campus"), listed(chooser));
        // Position 1 is "South Campus", the second entry of the list above.
        list(chooser).performItemClick(null, 1, 1);
        assertTrue(chooser.isFinishing());
        assertEquals(1001, shadowOf(chooser).getResultCode());
        // The choice is kept in the "u360prefs" preferences under athleticsCampusID. South Campus
        // has the id "4".
        assertEquals("4", app.getSharedPreferences("u360prefs", Context.MODE_PRIVATE).getString("athleticsCampusID", null));

        // Robolectric does not pass results between activities built separately, so the test
        // delivers the chooser's result code 1001 itself. It then cycles pause and resume to let
        // the landing reload.
        shadowOf(landing).receiveResult(choose, 1001, null);
        controller.pause().resume();
        // The reload is asynchronous. The "South Headlines" row only appears once the chosen
        // campus's rows are in.
        Screens.waitFor(() -> titles(rows(landing)).contains("South Headlines"));
        // The chosen campus has only three rows, against nine for the full set.
        assertEquals(Arrays.asList("South Headlines", "Sports", "Combined Schedule"), titles(rows(landing)));
        // campus South (the second) keeps each social icon its own
        ImageView facebook = (ImageView) ((ViewGroup) landing.findViewById(R.id.xathletics_landing_sociallayout)).getChildAt(0);
        // The facebook icon is still built from the app's own facebookicon resource after the
        // campus change.
        assertEquals(R.drawable.facebookicon, shadowOf(facebook.getDrawable()).getCreatedFromResId());

        Athletics sports = Screens.open(tap(landing, "Sports"));
        // The Sports screen lists only the chosen campus's two sports, against four for the full
        // set.
        assertEquals(Arrays.asList("Baseball", "Women's Volleyball"), listed(sports));
        list(sports).performItemClick(null, 0, 0);
        Intent baseball = shadowOf(sports).getNextStartedActivity();
        // Tapping Baseball passes its id "41" as SportID. The schedule opened with it lists one
        // game.
        assertEquals("41", baseball.getStringExtra("SportID"));
        assertEquals(Arrays.asList("Baseball vs. Bay City"), listed(Screens.open(baseball)));

        // left and opened again, the landing is the config's (every campus), and so is its sports list
        AthleticsLanding again = shown(Screens.openModule(2));
        assertEquals(Arrays.asList("Men's Basketball", "Women's Soccer", "Baseball", "Women's Volleyball"),
                listed(Screens.open(tap(again, "Sports"))));
    }

    @Test
    public void headlinesShowTheTopNavFeedsAndOpenAStory() throws Exception {
        AthleticsLanding landing = shown(Screens.openModule(2));
        Intent open = tap(landing, "Headlines");
        assertEquals(SportsHeadlines.class.getName(), open.getComponent().getClassName());
        SportsHeadlines headlines = Screens.open(open);
        // The content pane's first child holds the tab bar at index 0 and the story list at index
        // 1.
        ListView list = (ListView) ((ViewGroup) ((ViewGroup) headlines.findViewById(R.id.common_baseframe_contentPane)).getChildAt(0)).getChildAt(1);
        Screens.waitFor(() -> list.getAdapter() != null);
        assertEquals(2, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        Intent story = shadowOf(headlines).getNextStartedActivity();
        assertEquals(URLWebView.class.getName(), story.getComponent().getClassName());
        // The story opens in the web view screen under the "Link" extra, with an address on the
        // local server.
        assertEquals("http://127.0.0.1:8080/v1/athletics_story.html", story.getStringExtra("Link"));

        ViewGroup tabs = (ViewGroup) ((ViewGroup) headlines.findViewById(R.id.common_baseframe_contentPane)).getChildAt(0);
        ((ViewGroup) tabs.getChildAt(0)).getChildAt(1).performClick();
        Screens.waitFor(() -> list.getAdapter() != null);
        assertEquals("Soccer draws with Hillcrest", ((Map<?, ?>) list.getAdapter().getItem(0)).get("title"));
    }

    @Test
    public void directionsOpenTheMapAndTheCombinedScheduleListsEverySport() throws Exception {
        AthleticsLanding landing = shown(Screens.openModule(2));
        AthleticsDirections directions = Screens.open(tap(landing, "Directions"));
        assertEquals(Arrays.asList("Field House", "North Field"), listed(directions));
        list(directions).performItemClick(null, 1, 1);
        Intent map = shadowOf(directions).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        // A geo URI with 0,0 coordinates and the building's address as a URL-encoded query: spaces
        // become %20 and the comma becomes %2C.
        assertEquals("geo:0,0?q=250%20Stadium%20Rd%2C%20Springfield", map.getDataString());

        Intent combined = tap(landing, "Combined Schedule");
        // The Combined Schedule row passes an empty SportID. Its list holds 5 entries, compared
        // with 1 for Baseball alone.
        assertEquals("", combined.getStringExtra("SportID"));
        assertEquals(5, listed(Screens.open(combined)).size());
    }

    @Test
    public void pftCalculatorScoresTheTypedResultsAndRefusesAnEmptyOne() throws Exception {
        AthleticsLanding landing = shown(Screens.openModule(2));
        PFT_Calculator calculator = Screens.open(tap(landing, "PFT Calculator"));
        ViewGroup events = calculator.findViewById(R.id.calculator_pft_events);
        // The event rows are built from the calculator's feed, so the test waits until all three
        // exist.
        Screens.waitFor(() -> events.getChildCount() == 3);
        TextView total = calculator.findViewById(R.id.calculator_pft_total);
        ((TextView) events.getChildAt(0).findViewById(R.id.calculator_pft_value)).setText("12");
        ((TextView) events.getChildAt(1).findViewById(R.id.calculator_pft_value)).setText("120");
        calculator.findViewById(R.id.common_topbar_righttext).performClick();
        // One empty result blocks the whole calculation. A toast names the missing event and the
        // total stays blank.
        assertEquals("Please enter a result for 3-mile run", ShadowToast.getTextOfLatestToast());
        assertEquals("", total.getText().toString());

        ((TextView) events.getChildAt(2).findViewById(R.id.calculator_pft_value)).setText("1500");
        calculator.findViewById(R.id.common_topbar_righttext).performClick();
        // 12 pull-ups x 5, crunches capped at 100, run 208 - 1500 x 0.1
        assertEquals("Total: 218 of 300 points", total.getText().toString());
        assertEquals("58 pts", ((TextView) events.getChildAt(2).findViewById(R.id.calculator_pft_points)).getText().toString());
    }

    @Test
    public void otherRowsOpenCounselorsReferencesThePdfAndTheLink() throws Exception {
        AthleticsLanding landing = shown(Screens.openModule(2));
        Intent find = tap(landing, "Find a Recruiter");
        assertEquals(FindCounselor.class.getName(), find.getComponent().getClassName());
        // The recruiter row opens the counselor finder and passes its sub-module id, 206.
        assertEquals(206, find.getIntExtra("SubModuleID", 0));

        Intent tickets = tap(landing, "Tickets");
        assertEquals(HtmlReferencesActivity.class.getName(), tickets.getComponent().getClassName());
        // The HTML reference screen takes its address under "Url", while the web view screen uses
        // "Link".
        assertEquals("http://127.0.0.1:8080/v1/athletics_tickets.html", tickets.getStringExtra("Url"));

        Intent link = tap(landing, "Fan Zone");
        assertEquals(URLWebView.class.getName(), link.getComponent().getClassName());
        assertEquals("http://127.0.0.1:8080/v1/athletics_fanzone.html", link.getStringExtra("Link"));

        // Media Guide starts nothing from the landing itself. The PDF viewer is started later
        // through the application, so the test waits on the application's shadow instead.
        assertNull(tap(landing, "Media Guide"));
        Screens.waitFor(() -> shadowOf(landing.getApplication()).peekNextStartedActivity() != null);
        Intent pdf = shadowOf(landing.getApplication()).getNextStartedActivity();
        assertEquals("application/pdf", pdf.getType());
    }
}
