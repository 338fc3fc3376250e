/*
 * Runs the bulletins screens under Robolectric against a local FeedServer on port 8080, which
 * serves per-test copies of the sample feeds from a temporary folder, so a test can rewrite a feed
 * before opening a screen. setUp copies the three feeds, starts the server, parses the config and
 * marks the curve main screen as the primary UI, and tearDown stops the server. The helpers build
 * each next activity from the intent the previous one started, wait for background loads by idling
 * the main looper, and read or tap list rows through the adapter. Each test follows one path:
 * login, the list and its read marks, an empty feed, the category filters, details, a bulletin
 * with only a link, and sharing.
 */
package com.talredex.Mirivex.Bulletins.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talredex.Mirivex.ApplicationController.ApplicationController;
import com.talredex.Mirivex.Config.Model.Module;
import com.talredex.Mirivex.Config.Parser.ConfigFeedParser;
import com.talredex.Mirivex.NewsFeedParser.Model.NewsItem;
import com.talredex.Mirivex.R;
import com.talredex.Mirivex.UI.CurveSlide.Curve.CurveUiMainScreen;
import com.talredex.Mirivex.Utils.Utils;
import com.talredex.Mirivex.WebView.Activity.URLWebViewAPI;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import stubs.Device;
import stubs.FeedServer;

/** The bulletins module (12) with the sample feeds, from the main screen through its login, list, filters and details. */
@RunWith(RobolectricTestRunner.class)
public class BulletinsTest {

    /**
     * Each test gets a fresh folder that is removed afterwards, so a feed rewritten by one test
     * cannot reach another.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * The served v1 folder. Tests that change a feed write the file here before opening the screen
     * that fetches it.
     */
    private File v1;
    private FeedServer server;

    @Before
    public void setUp() throws Exception {
        // The feeds are copied out of the repository's feeds/v1, so the rewrites in the empty-feed
        // and undated tests only touch this test's copy.
        File feeds = tmp.newFolder("feeds");
        v1 = new File(feeds, "v1");
        v1.mkdirs();
        for (String name : new String[]{"config.json", "bulletins.json", "bulletincategories.json"}) {
            Files.copy(new File("feeds/v1", name).toPath(), new File(v1, name).toPath());
        }
        // The server is given the users file as well. The login test needs "student" / "campus123"
        // to be accepted there and "wrong" to be refused.
        server = new FeedServer(feeds, new File("stubs/users.txt"));
        // The port is fixed, so a second server cannot start until tearDown has stopped this one.
        server.start(8080);
        // The sample config is parsed from the served copy before any screen is built. The
        // main-screen tests then look up module 12 among the modules it lists.
        new ConfigFeedParser().parse(Files.readString(new File(v1, "config.json").toPath()));
        ApplicationController.primaryUI = "curve";
        ApplicationController.setInPrimaryUI(true);
    }

    @After
    public void tearDown() {
        // Frees port 8080 for the next test's server.
        server.stop();
    }

    /**
     * Runs up to 250 rounds, each idling the main looper and then sleeping 20 ms, so the wait is
     * at most about 5 s plus the idling time. If the condition never holds it returns without
     * failing, and the caller's asserts report the problem.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // One more idle after the last check runs anything posted just before the condition became
        // true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the activity that the given one started last, as the system would. */
    @SuppressWarnings("unchecked")
    private static <T extends Activity> T next(Activity from, Class<T> expected) {
        // getNextStartedActivity takes the intent off the shadow's queue, so a second call returns
        // the activity started after it.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        // setup() carries the new activity through create, start and resume, as a launch would.
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    private ActivityController<CurveUiMainScreen> mainScreenController() {
        Intent intent = Utils.switchMainScreen(ApplicationController.getInstance(), ApplicationController.getContext(), true);
        return Robolectric.buildActivity(CurveUiMainScreen.class, intent).setup();
    }

    private CurveUiMainScreen mainScreen() {
        return mainScreenController().get();
    }

    private static Module bulletinsModule(CurveUiMainScreen main) {
        // get() throws NoSuchElementException when the parsed config has no module with id 12.
        return main.getSortedModules().stream().filter(m -> m.getId() == 12).findFirst().get();
    }

    private Bulletins openList(Intent intent) throws InterruptedException {
        Bulletins list = Robolectric.buildActivity(Bulletins.class, intent).setup().get();
        // Loading ends in one of two ways, a set adapter or the visible empty view. Waiting for
        // either keeps the empty-feed test from sitting through the full timeout.
        waitFor(() -> listOf(list).getAdapter() != null || list.findViewById(R.id.empty).getVisibility() == View.VISIBLE);
        return list;
    }

    private Bulletins openList() throws InterruptedException {
        return openList(new Intent().putExtra("ModuleID", 12).putExtra("Title", "Bulletins"));
    }

    private static ListView listOf(Activity screen) {
        return screen.findViewById(R.id.common_retrievelist_list);
    }

    private static View row(ListView list, int position) {
        // Passing a null convertView builds a fresh row on every call, so the row shows the read
        // state at that moment. A row fetched earlier does not change afterwards.
        return list.getAdapter().getView(position, null, list);
    }

    private static String title(ListView list, int position) {
        return ((TextView) row(list, position).findViewById(R.id.bulletins_row_title)).getText().toString();
    }

    private static void tap(ListView list, int position) {
        // Passes the position as both the position and the id of the click.
        list.performItemClick(row(list, position), position, position);
    }

    private static BulletinsDetails details(Bulletins list, int position) {
        tap(listOf(list), position);
        return next(list, BulletinsDetails.class);
    }

    private static void login(Activity login, String user, String password) throws InterruptedException {
        ((EditText) login.findViewById(R.id.common_login_username)).setText(user);
        ((EditText) login.findViewById(R.id.common_login_password)).setText(password);
        login.findViewById(R.id.tv_common_login_submit).performClick();
        // Success finishes the login screen. A failed attempt shows the submit button again, so
        // either state means the request has been answered.
        waitFor(() -> login.findViewById(R.id.tv_common_login_submit).getVisibility() == View.VISIBLE || login.isFinishing());
    }

    @Test
    public void loginPostsCredentialsOpensTheListAndIsSkippedOnceSaved() throws Exception {
        CurveUiMainScreen main = mainScreen();
        main.onItemClick(bulletinsModule(main));
        BulletinsLogin login = next(main, BulletinsLogin.class);

        // A wrong password leaves the login screen open and shows the failure toast.
        login(login, "student", "wrong");
        assertFalse(login.isFinishing());
        assertEquals("Login Failed, Please try again!", ShadowToast.getTextOfLatestToast());

        login(login, "student", "campus123");
        assertTrue(login.isFinishing());
        // the login is kept, its password is not
        assertFalse(login.getSharedPreferences("", Context.MODE_PRIVATE).getAll().containsValue("campus123"));
        // The list is built from the intent the successful login started.
        Bulletins list = openList(shadowOf(login).getNextStartedActivity());
        // The sample bulletins feed has four items.
        assertEquals(4, listOf(list).getCount());

        // the saved login is found again: the next visit goes straight to the list
        main.onItemClick(bulletinsModule(main));
        // The second visit still starts BulletinsLogin. With a saved login it finishes at once and
        // starts the list for module 12.
        BulletinsLogin again = next(main, BulletinsLogin.class);
        assertTrue(again.isFinishing());
        assertEquals(12, shadowOf(again).getNextStartedActivity().getIntExtra("ModuleID", 0));
    }

    /** The colour at a point of the row's dot, as drawn. */
    private static int dotPixel(View row, int x, int y) {
        View dot = row.findViewById(R.id.bulletins_row_dot);
        // The row is never attached to a window, so the dot is laid out by hand at 24×24. A
        // zero-sized view would draw no pixels.
        dot.layout(0, 0, 24, 24);
        Bitmap drawn = Bitmap.createBitmap(24, 24, Bitmap.Config.ARGB_8888);
        dot.draw(new Canvas(drawn));
        return drawn.getPixel(x, y);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void listShowsTheBulletinsAndKeepsWhatWasRead() throws Exception {
        Bulletins list = openList();
        View first = row(listOf(list), 0);
        assertEquals("Library hours extended", ((TextView) first.findViewById(R.id.bulletins_row_title)).getText().toString());
        assertEquals("The library stays open until midnight in finals week.",
                ((TextView) first.findViewById(R.id.bulletins_row_desc)).getText().toString());
        assertEquals("May 2, 2025", ((TextView) first.findViewById(R.id.bulletins_row_date)).getText().toString());
        assertNotNull(((ImageView) first.findViewById(R.id.bulletins_row_dot)).getDrawable());

        // Opening the details of row 1 marks that bulletin as read. A freshly built list shows row
        // 1 without a dot drawable and row 0 still with one.
        details(list, 1);
        Bulletins again = openList();
        assertNull(((ImageView) row(listOf(again), 1).findViewById(R.id.bulletins_row_dot)).getDrawable());
        assertNotNull(((ImageView) row(listOf(again), 0).findViewById(R.id.bulletins_row_dot)).getDrawable());
        // unread: a filled dot; read: an empty ring
        int blue = Color.parseColor("#FF1E88E5");
        // At the centre (12,12) an unread dot is filled blue. A read ring is transparent at the
        // centre but blue at (12,1), near its top edge.
        assertEquals(blue, dotPixel(row(listOf(again), 0), 12, 12));
        assertEquals(Color.TRANSPARENT, dotPixel(row(listOf(again), 1), 12, 12));
        assertEquals(blue, dotPixel(row(listOf(again), 1), 12, 1));

        // the main screen's dot on the module stays until every bulletin was read, and goes on Back
        ActivityController<CurveUiMainScreen> main = mainScreenController();
        int position = main.get().getSortedModules().indexOf(bulletinsModule(main.get()));
        main.pause();
        again.onBackPressed();
        main.resume();
        // With three of the four bulletins still unread, the module's dot stays visible.
        assertEquals(View.VISIBLE, badge(main.get(), position));
        main.pause();
        // A tap on each of the four rows marks them all read. The details they would start are
        // never built.
        for (int i = 0; i < 4; i++) {
            tap(listOf(again), i);
        }
        again.onBackPressed();
        main.resume();
        assertEquals(View.GONE, badge(main.get(), position));
    }

    /** The notification dot of the module's icon on the main screen's wheel, as laid out there. */
    private static int badge(CurveUiMainScreen main, int position) {
        // Idling for 100 ms lets delayed work on the wheel run before its children are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // The wheel's children are in the order of getSortedModules, so the index found in the
        // test selects the bulletins icon.
        return main.wheelUi.getChildAt(position).findViewById(R.id.iv_grid_notification).getVisibility();
    }

    @Test
    public void emptyFeedShowsTheNoBulletinsMessage() throws Exception {
        // A valid feed with empty newsItems and categories arrays, so the list reaches its empty
        // state rather than an error.
        Files.writeString(new File(v1, "bulletins.json").toPath(), "{\"item\": {\"newsItems\": [], \"categories\": []}}");
        Bulletins list = openList();
        TextView empty = list.findViewById(R.id.empty);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals("No bulletins at this time.", empty.getText().toString());
    }

    @Test
    public void categoryFilterListsOneCategoryAndOpensTheTappedBulletin() throws Exception {
        Bulletins list = openList();
        TextView categories = list.findViewById(R.id.common_topbar_righttext);
        assertEquals("Categories", categories.getText().toString());
        categories.performClick();
        BulletinsCategories chooser = next(list, BulletinsCategories.class);
        // The sample categories feed gives three rows. Row 1 is "Events".
        assertEquals(3, listOf(chooser).getCount());

        listOf(chooser).performItemClick(null, 1, 1);
        assertEquals("Events", shadowOf(chooser).getResultIntent().getStringExtra("filterBy"));
        // Delivers the chooser's result to the list, paired with the intent the list started for a
        // result, as the system would on return.
        shadowOf(list).receiveResult(shadowOf(list).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                shadowOf(chooser).getResultIntent());
        // Waits for a reloaded adapter that holds exactly the two Events bulletins.
        waitFor(() -> listOf(list).getAdapter() != null && listOf(list).getCount() == 2);

        assertEquals(Arrays.asList("Spring concert", "Parking lot C closed"),
                Arrays.asList(title(listOf(list), 0), title(listOf(list), 1)));
        // The details screen receives the tapped bulletin as a NewsItem parcelable under
        // "details".
        NewsItem opened = details(list, 0).getIntent().getParcelableExtra("details");
        assertEquals("Spring concert", opened.getTitle());
    }

    @Test
    public void customCategoryListLeadsToThatCategorysBulletins() throws Exception {
        // as a sub-module row that asks for the category list first starts it
        Bulletins start = Robolectric.buildActivity(Bulletins.class, new Intent().putExtra("ModuleID", 12)
                .putExtra("SubModuleID", 5).putExtra("isInitialCategory", true)).setup().get();
        assertTrue(start.isFinishing());
        CustomBulletinsCategory categories = next(start, CustomBulletinsCategory.class);
        waitFor(() -> listOf(categories).getAdapter() != null);
        assertEquals(3, listOf(categories).getCount());

        listOf(categories).performItemClick(listOf(categories).getAdapter().getView(1, null, listOf(categories)), 1, 1);
        Intent events = shadowOf(categories).getNextStartedActivity();
        // The tapped row's id reaches the next list as a string feedId, and its name becomes the
        // Title.
        assertEquals("2", events.getStringExtra("feedId"));
        assertEquals("Events", events.getStringExtra("Title"));
        Bulletins list = openList(events);
        assertEquals(Arrays.asList("Spring concert", "Parking lot C closed"),
                Arrays.asList(title(listOf(list), 0), title(listOf(list), 1)));
    }

    @Test
    public void detailsShowTheTextAndOpenAnAttachment() throws Exception {
        BulletinsDetails details = details(openList(), 0);
        WebView body = details.findViewById(R.id.bulletins_details_webview);
        // The body is loaded through loadDataWithBaseURL, so the test checks the data string that
        // was passed.
        assertTrue(shadowOf(body).getLastLoadDataWithBaseURL().data.contains("open until midnight"));
        assertEquals("9:30 AM", ((TextView) details.findViewById(R.id.bulletins_details_pubtime)).getText().toString());

        ViewGroup attachments = details.findViewById(R.id.bulletins_button_layout);
        assertEquals(1, attachments.getChildCount());
        assertEquals("Finals schedule", ((TextView) attachments.getChildAt(0)).getText().toString());
        attachments.getChildAt(0).performClick();
        URLWebViewAPI page = next(details, URLWebViewAPI.class);
        // URLWebViewAPI puts its WebView as the first child of the content pane. The attachment's
        // URL is what it loaded.
        assertEquals("https://www.example.edu/files/finals.pdf", shadowOf((WebView) ((ViewGroup) page.findViewById(R.id.common_baseframe_contentPane)).getChildAt(0)).getLastLoadedUrl());

        // a link in the text opens that link, not the bulletin's own
        assertTrue(Device.offer(body, "https://www.example.edu/library/rooms", false));
        assertEquals("https://www.example.edu/library/rooms", shadowOf(details).getNextStartedActivity().getStringExtra("Link"));

        // a bulletin without a date shows none
        File feed = new File(v1, "bulletins.json");
        // Removes the pubDate entry together with its trailing comma so the JSON stays valid. The
        // bulletin at row 1 then has no date and shows an empty date field.
        Files.writeString(feed.toPath(), Files.readString(feed.toPath()).replace("\"pubDate\": \"2025-05-05 18:00\",", ""));
        BulletinsDetails undated = details(openList(), 1);
        assertEquals("Spring concert", ((TextView) undated.findViewById(R.id.bulletins_details_title)).getText().toString());
        assertEquals("", ((TextView) undated.findViewById(R.id.bulletins_details_pubdate)).getText().toString());
    }

    @Test
    public void bulletinWithoutDescriptionOpensItsLink() throws Exception {
        Bulletins list = openList();
        // Row 2's bulletin has no description, so a tap skips the details screen and opens its
        // link in URLWebViewAPI.
        tap(listOf(list), 2);
        URLWebViewAPI page = next(list, URLWebViewAPI.class);
        assertEquals("https://www.example.edu/news/parking", shadowOf((WebView) ((ViewGroup) page.findViewById(R.id.common_baseframe_contentPane)).getChildAt(0)).getLastLoadedUrl());
    }

    @Test
    public void shareByEmailSendsTitleTextLinkAndAttachments() throws Exception {
        BulletinsDetails details = details(openList(), 0);
        details.findViewById(R.id.common_topbar_sharebutton).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Share this bulletin", shadowOf(dialog).getTitle().toString());
        // Item 0 of the share dialog is the email choice.
        shadowOf(dialog).clickOnItem(0);

        // The started activity is a chooser. The ACTION_SEND intent itself is carried under
        // EXTRA_INTENT.
        Intent email = shadowOf(details).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("Library hours extended", email.getStringExtra(Intent.EXTRA_SUBJECT));
        // The body is title, text, link and an "Attachment:" block listing each attachment URL,
        // with every part followed by a blank line.
        assertEquals("Library hours extended\n\nDuring finals week the main library stays open until midnight. "
                        + "Study rooms can be booked at the front desk page.\n\nhttps://www.example.edu/news/library-hours\n\n"
                        + "Attachment:\nhttps://www.example.edu/files/finals.pdf\n\n",
                email.getStringExtra(Intent.EXTRA_TEXT));
    }
}
