/*
 * Drives the Admissions landing under Robolectric against sample feeds served from a temporary
 * folder, and checks which screen each landing row starts and with what extras. The server starts
 * before each test and stops after it, so feed files that a test deletes or reads belong to that
 * test alone. Most tests go through landing, which waits for the landing to settle, and openRow,
 * which taps a row and opens the started intent as its own activity so that the sub-screen's list,
 * web view or form can be inspected. Toasts, dialogs and posted contact messages are checked
 * through Robolectric shadows and by reading back from the feed server.
 */
package com.talredex.Mirivex.Admissions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.talredex.Mirivex.Admissions.Activity.AdmissionsLanding;
import com.talredex.Mirivex.Admissions.Counselor.Activity.CustomListCounselor;
import com.talredex.Mirivex.Bulletins.Activity.Bulletins;
import com.talredex.Mirivex.Calendar.Activity.Calendar;
import com.talredex.Mirivex.Checklist.Activity.CheckListActivity;
import com.talredex.Mirivex.Common.Activity.BaseFrameActivity;
import com.talredex.Mirivex.Contact.Activity.ContactFormActivity;
import com.talredex.Mirivex.Course.Activity.CourseList;
import com.talredex.Mirivex.FAQ.Activity.FAQCategory;
import com.talredex.Mirivex.HtmlReferences.Activity.HtmlReferencesActivity;
import com.talredex.Mirivex.Library.Activity.LibraryHours;
import com.talredex.Mirivex.R;
import com.talredex.Mirivex.SubModuleConfig.Screens;
import com.talredex.Mirivex.WebView.Activity.URLWebView;
import com.talredex.Mirivex.XCampusNews.Activity.Campusnews;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import stubs.FeedServer;

/** The Admissions landing (module 22) of the sample feeds and the screens its rows open. */
@RunWith(RobolectricTestRunner.class)
public class AdmissionsLandingTest {

    /**
     * Every feed URL and link in the started intents is expected to begin with this base, and
     * posted contact messages are read back from it, so it has to match where the sample feed
     * server answers.
     */
    private static final String FEEDS = "http://127.0.0.1:8080/v1/";

    /**
     * Gives each test a fresh folder for the served feeds, which JUnit removes after the test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The served v1 folder, kept so a test can delete or read feed files before or after opening a
     * screen.
     */
    private File v1;
    private FeedServer server;

    @Before
    public void serve() throws Exception {
        // Runs before any screen opens, because the screens load their configuration from this
        // server.
        server = Screens.serveSampleFeeds(tmp);
        v1 = new File(server.folder(), "v1");
    }

    @After
    public void stop() {
        // Stops the server that serve started, so each test begins with its own.
        server.stop();
    }

    /**
     * Blocks until the landing either hides its progress indicator or is finishing; the finishing
     * check lets a landing that closes itself, as the one-item configuration does, return as well.
     */
    private AdmissionsLanding landing(int moduleId) throws Exception {
        AdmissionsLanding landing = Screens.openModule(moduleId);
        Screens.waitFor(() -> landing.isFinishing()
                || landing.findViewById(R.id.common_baseframe_Progress).getVisibility() == View.GONE);
        return landing;
    }

    /** The screen that the Admissions row at this position opens, with the started intent's extras. */
    private <T extends BaseFrameActivity> T openRow(int position) throws Exception {
        // Always the Admissions module 22, with position counted from the first row of its
        // recycler view.
        AdmissionsLanding landing = landing(22);
        Screens.tapRow(landing.findViewById(R.id.admission_recyclerview), position);
        // The started intent is opened as a real activity, and the cast to T is unchecked, so the
        // caller's variable type must match the screen of that row or a ClassCastException
        // follows.
        return Screens.open(shadowOf(landing).getNextStartedActivity());
    }

    /**
     * Waits for the adapter to be attached, then collects each item's toString, so assertions
     * compare the adapter's items rather than the drawn views.
     */
    private static List<String> rows(ListView list) throws InterruptedException {
        Screens.waitFor(() -> list.getAdapter() != null);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(list.getAdapter().getItem(i).toString());
        }
        return rows;
    }

    /**
     * Sub-screens put their list as the first child of the base frame's content pane; the cast
     * fails if a screen puts anything else there.
     */
    private static ListView list(BaseFrameActivity screen) {
        return (ListView) ((ViewGroup) screen.findViewById(R.id.common_baseframe_contentPane)).getChildAt(0);
    }

    @Test
    public void eachRowOpensItsScreenWithItsExtras() throws Exception {
        AdmissionsLanding landing = landing(22);
        RecyclerView list = landing.findViewById(R.id.admission_recyclerview);
        // Twelve rows: ten that open screens, then a PDF row at position 10 and a web link at 11.
        assertEquals(12, list.getAdapter().getItemCount());
        Class<?>[] screens = {ContactFormActivity.class, LibraryHours.class, CustomListCounselor.class,
                HtmlReferencesActivity.class, CourseList.class, CheckListActivity.class, FAQCategory.class,
                Campusnews.class, Calendar.class, Bulletins.class};
        // Row i must open screens[i] with SubModuleID 221 + i, so row 0 gives 221 and row 9 gives
        // 230; getNextStartedActivity consumes each intent, so every tap is checked against its
        // own intent.
        for (int i = 0; i < screens.length; i++) {
            Screens.tapRow(list, i);
            Intent intent = shadowOf(landing).getNextStartedActivity();
            assertEquals(screens[i].getName(), intent.getComponent().getClassName());
            assertEquals(221 + i, intent.getIntExtra("SubModuleID", 0));
        }
        // the param of a row, when set, is the ModuleID of its screen
        Screens.tapRow(list, 8);
        // Row 8, the Calendar row, carries its param 3 as ModuleID.
        assertEquals(3, shadowOf(landing).getNextStartedActivity().getIntExtra("ModuleID", 0));
        Screens.tapRow(list, 1);
        Intent hours = shadowOf(landing).getNextStartedActivity();
        // The hours row instead carries the landing's own module 22, together with the URL of its
        // feed.
        assertEquals(22, hours.getIntExtra("ModuleID", 0));
        assertEquals(FEEDS + "admissions_hours.json", hours.getStringExtra("Url"));
        // a row with no screen of its own: its link in the app's web view
        Screens.tapRow(list, 11);
        Intent link = shadowOf(landing).getNextStartedActivity();
        assertEquals(URLWebView.class.getName(), link.getComponent().getClassName());
        assertEquals(FEEDS + "admissions_apply.html", link.getStringExtra("Link"));
    }

    @Test
    public void aOneItemConfigOpensItsItemAndCloses() throws Exception {
        // The configuration of module 1591 holds one item, so the landing starts that item
        // directly with redirect_detail set and finishes instead of showing a list.
        AdmissionsLanding landing = landing(1591);
        assertTrue(landing.isFinishing());
        Intent events = shadowOf(landing).getNextStartedActivity();
        assertEquals(Calendar.class.getName(), events.getComponent().getClassName());
        assertEquals(3, events.getIntExtra("ModuleID", 0));
        assertTrue(events.getBooleanExtra("redirect_detail", false));
    }

    @Test
    public void aConfigThatCannotBeLoadedShowsTheErrorDialogWhoseOkCloses() throws Exception {
        // Deleting the Admissions configuration makes loading fail; the assert stops the test at
        // once if the file is not where it is expected.
        assertTrue(new File(v1, "submodules_22.json").delete());
        AdmissionsLanding landing = landing(22);
        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(error.isShowing());
        error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Pressing OK on the error dialog must close the landing.
        Screens.waitFor(landing::isFinishing);
        assertTrue(landing.isFinishing());
    }

    @Test
    public void contactFormRefusesAnEmptyFieldThenPostsTheMessage() throws Exception {
        // The email field is left empty, so the first send must be refused with a toast and must
        // post nothing.
        ContactFormActivity form = openRow(0);
        ((TextView) form.findViewById(R.id.contact_form_name)).setText("Pat Doe");
        ((TextView) form.findViewById(R.id.contact_form_message)).setText("When is the open house?");
        form.findViewById(R.id.contact_form_send).performClick();
        assertEquals("Please enter your email", ShadowToast.getTextOfLatestToast());
        ((TextView) form.findViewById(R.id.contact_form_email)).setText("pat@example.com");
        form.findViewById(R.id.contact_form_send).performClick();
        // The form finishes only after a successful post, so waiting for it also waits for the
        // message to arrive.
        Screens.waitFor(form::isFinishing);
        assertEquals("Thank you, your message was sent", ShadowToast.getTextOfLatestToast());
        // The server returns the posted messages one per line; a single line shows that the
        // refused send posted nothing, and the mid field carries module 22.
        try (InputStream kept = new URL(FEEDS + "contact").openStream()) {
            String messages = new String(kept.readAllBytes(), StandardCharsets.UTF_8);
            assertEquals(1, messages.split("\n").length);
            assertTrue(messages, messages.contains("\"email\":\"pat@example.com\"") && messages.contains("\"mid\":\"22\""));
        }
    }

    @Test
    public void hoursShowTheDaysOfTheFeed() throws Exception {
        // Each hours row joins the day and its times with a newline.
        List<String> rows = rows(list(openRow(1)));
        assertEquals("[Monday - Friday\n8:00 AM - 5:00 PM, Saturday\n9:00 AM - 12:00 PM, Sunday\nClosed]", rows.toString());
    }

    @Test
    public void findCounselorShowsTheCounselorsAndFindsThemByName() throws Exception {
        CustomListCounselor counselors = openRow(2);
        RecyclerView grid = counselors.findViewById(R.id.admissions_findcounselor_grid);
        // The counselor feed loads in the background, so the test waits for all three entries
        // before searching.
        Screens.waitFor(() -> grid.getAdapter().getItemCount() == 3);
        assertEquals(3, grid.getAdapter().getItemCount());
        ((TextView) counselors.findViewById(R.id.admissions_findcounselor_searchText)).setText("ORTIZ");
        // The filter applies as soon as the text changes, with no waiting, and the upper-case
        // search text still matches a name written in mixed case.
        assertEquals(1, grid.getAdapter().getItemCount());
        // The adapter count changes before the grid lays out its children, so the test waits for
        // the single child before reading its name.
        Screens.waitFor(() -> grid.getChildCount() == 1);
        assertEquals("Sam Ortiz", ((TextView) grid.getChildAt(0)
                .findViewById(R.id.admissions_counselorlistadapter_row_counselorname)).getText().toString());
    }

    @Test
    public void htmlReferencesShowTheRowsPage() throws Exception {
        HtmlReferencesActivity page = openRow(3);
        // The page is a web view placed as the first child of the content pane, loading the row's
        // HTML from the feeds.
        WebView web = (WebView) ((ViewGroup) page.findViewById(R.id.common_baseframe_contentPane)).getChildAt(0);
        assertEquals(FEEDS + "admissions_tuition.html", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void courseListShowsTheReferencesAndOpensALink() throws Exception {
        CourseList courses = openRow(4);
        ListView list = list(courses);
        assertEquals("[Biology (B.S.)\nFour years, with field work, Nursing (B.S.N.)\nClinical placements from year two, History (B.A.)]",
                rows(list).toString());
        // Tapping the first course opens its link; the third course has none, so tapping it starts
        // nothing.
        list.performItemClick(null, 0, 0);
        assertEquals(FEEDS + "admissions_tuition.html", shadowOf(courses).getNextStartedActivity().getStringExtra("Link"));
        list.performItemClick(null, 2, 0); // no link
        assertNull(shadowOf(courses).getNextStartedActivity());
    }

    @Test
    public void checklistKeepsTheCheckedSteps() throws Exception {
        CheckListActivity checklist = openRow(5);
        ListView list = list(checklist);
        assertEquals("[Submit your application, Send your transcript, File the FAFSA]", rows(list).toString());
        // Checking step 1 has to outlast this activity: a second checklist opened from the same
        // intent must show step 1 checked and step 0 unchecked.
        list.performItemClick(null, 1, 0);
        assertTrue(list.isItemChecked(1));

        // A copy of the first intent opens a new checklist activity, so its checked state cannot
        // come from the first instance's views.
        ListView again = list(Screens.open(new Intent(checklist.getIntent())));
        // Called only to wait for the new list's adapter before its checks are read.
        rows(again);
        assertTrue(again.isItemChecked(1));
        assertTrue(!again.isItemChecked(0));
    }

    @Test
    public void faqCategoryOpensItsQuestionsAndAnswers() throws Exception {
        FAQCategory categories = openRow(6);
        ListView list = list(categories);
        assertEquals("[Applying, Housing]", rows(list).toString());
        // Tapping Housing opens another FAQCategory that lists that category's question and
        // answer, separated by a blank line.
        list.performItemClick(null, 1, 0);
        FAQCategory housing = Screens.open(shadowOf(categories).getNextStartedActivity());
        assertEquals("[Do first-year students live on campus?\n\nYes, in the north halls.]", rows(list(housing)).toString());
    }

    @Test
    public void newsShowsTheStoriesAndOpensOne() throws Exception {
        Campusnews news = openRow(7);
        ListView list = list(news);
        // A story row shows its title, date and summary on separate lines.
        assertEquals("New scholarship announced\nMar 02 2025\nThe Founders Scholarship covers full tuition.", rows(list).get(0));
        list.performItemClick(null, 0, 0);
        // Tapping the story starts its link.
        assertEquals(FEEDS + "admissions_apply.html", shadowOf(news).getNextStartedActivity().getStringExtra("Link"));
    }

    @Test
    public void aPdfRowDownloadsThePdfAndOpensItInAViewer() throws Exception {
        AdmissionsLanding landing = landing(22);
        // Row 10 is the PDF row: its file is downloaded into the app's files under pdf/ and handed
        // to a viewer.
        Screens.tapRow(landing.findViewById(R.id.admission_recyclerview), 10);
        File pdf = new File(landing.getFilesDir(), "pdf/admissions_viewbook.pdf");
        // The download runs in the background and the viewer is expected on the application shadow
        // rather than the activity's, so the test polls that shadow until an intent appears.
        Screens.waitFor(() -> shadowOf(landing.getApplication()).peekNextStartedActivity() != null);
        Intent view = shadowOf(landing.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        // The saved file must read the same as the served one.
        assertEquals(Files.readString(new File(v1, "admissions_viewbook.pdf").toPath()), Files.readString(pdf.toPath()));
        assertNull(shadowOf(landing.getApplication()).getNextStartedActivity()); // and nothing else
    }
}
