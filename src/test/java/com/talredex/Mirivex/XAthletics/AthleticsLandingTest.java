package com.talredex.Mirivex.XAthletics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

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
import com.talredex.Mirivex.XAthletics.Nuo.Activity.SportsSchedule;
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

import stubs.FeedServer;

/** The Athletics landing (module 2) of the sample feeds: logo, social row, rows and the screens they open, campuses. */
@RunWith(RobolectricTestRunner.class)
public class AthleticsLandingTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File v1;
    private FeedServer server;

    @Before
    public void serve() throws Exception {
        v1 = tmp.newFolder("feeds", "v1");
        for (File f : new File("feeds/v1").listFiles()) {
            if (f.isFile()) {
                Files.copy(f.toPath(), new File(v1, f.getName()).toPath());
            }
        }
        server = new FeedServer(v1.getParentFile());
        server.start(8080);
    }

    @After
    public void stop() {
        server.stop();
    }

    private static AthleticsLanding shown(AthleticsLanding landing) throws InterruptedException {
        Screens.waitFor(() -> landing.findViewById(R.id.xathletics_landing_scrollView).getVisibility() == View.VISIBLE
                && landing.findViewById(R.id.common_baseframe_Progress).getVisibility() == View.GONE);
        return landing;
    }

    private static ViewGroup rows(Activity landing) {
        ViewGroup scroll = landing.findViewById(R.id.xathletics_landing_scrollView);
        return (ViewGroup) ((ViewGroup) scroll.getChildAt(0)).getChildAt(0);
    }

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
        rows.getChildAt(titles(rows).indexOf(title)).performClick();
        return shadowOf(landing).getNextStartedActivity();
    }

    private static List<String> listed(Activity screen) throws InterruptedException {
        ListView list = (ListView) ((ViewGroup) screen.findViewById(R.id.common_baseframe_contentPane)).getChildAt(0);
        Screens.waitFor(() -> list.getAdapter() != null);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            shown.add(String.valueOf(list.getAdapter().getItem(i)));
        }
        return shown;
    }

    private static ListView list(Activity screen) {
        return (ListView) ((ViewGroup) screen.findViewById(R.id.common_baseframe_contentPane)).getChildAt(0);
    }

    @Test
    public void landingShowsLogoSocialRowAndRowsAndASocialIconOpensItsPage() throws Exception {
        AthleticsLanding landing = shown(Screens.openModule(2));
        assertEquals(View.VISIBLE, landing.findViewById(R.id.xathletics_landing_logo).getVisibility());
        LinearLayout social = landing.findViewById(R.id.xathletics_landing_sociallayout);
        assertEquals(3, social.getChildCount());
        assertEquals("Twitter", social.getChildAt(1).getContentDescription());
        assertEquals(Arrays.asList("Headlines", "Sports", "Combined Schedule", "Directions", "PFT Calculator",
                "Find a Recruiter", "Tickets", "Media Guide", "Fan Zone"), titles(rows(landing)));
        // one campus (no campus in the category feed): no Campuses button
        assertEquals("", ((TextView) landing.findViewById(R.id.common_topbar_righttext)).getText().toString());

        social.getChildAt(1).performClick();
        Intent twitter = shadowOf(landing).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, twitter.getAction());
        assertEquals("https://twitter.com/mirivexathletics", twitter.getDataString());
    }
}
