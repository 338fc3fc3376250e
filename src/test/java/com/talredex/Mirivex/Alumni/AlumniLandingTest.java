/*
 * Drives the Alumni landing for module 20 under Robolectric against sample feeds served from a
 * temporary folder, with the server stopped after each test. Several tests rewrite the served
 * submodules_20.json before opening the landing, moving an item to another group or adding an
 * image name, to check how the landing lays out items: a list in portrait, a grid in landscape,
 * and a separate social row when there are three social items, while fewer social items join the
 * list. The rows and titles helpers read the curved list inside the list layout, and started
 * intents are opened as activities to check the direct call, photostream and contact form screens.
 */
package com.talredex.Mirivex.Alumni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talredex.Mirivex.Alumni.Activity.AlumniLanding;
import com.talredex.Mirivex.Call.ActivityDirectCall;
import com.talredex.Mirivex.Contact.Activity.ContactFormActivity;
import com.talredex.Mirivex.R;
import com.talredex.Mirivex.SubModuleConfig.Screens;
import com.talredex.Mirivex.UI.CurvedList.CurvedListAdapter;
import com.talredex.Mirivex.UI.CurvedList.CurvedListItem;
import com.talredex.Mirivex.WebView.Activity.URLWebView;
import com.talredex.Mirivex.XMultimedia.Activity.Photostream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.FeedServer;

/** The Alumni landing (module 20) of the sample feeds: list, grid (landscape), social row, direct call, photostream. */
@RunWith(RobolectricTestRunner.class)
public class AlumniLandingTest {

    /**
     * Gives each test a fresh folder for the served feeds, which JUnit removes after the test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The served Alumni configuration; tests rewrite it before calling landing, so the next
     * landing reads the edited file.
     */
    private File config;
    private FeedServer server;

    @Before
    public void serve() throws Exception {
        // Runs before any screen opens, because the landing loads its configuration from this
        // server.
        server = Screens.serveSampleFeeds(tmp);
        config = new File(server.folder(), "v1/submodules_20.json");
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Unlike the Admissions helper, this waits only for the progress indicator and never checks
     * for finishing, so it suits configurations that show a list or grid.
     */
    private AlumniLanding landing() throws Exception {
        AlumniLanding landing = Screens.openModule(20);
        Screens.waitFor(() -> landing.findViewById(R.id.common_baseframe_Progress).getVisibility() == View.GONE);
        return landing;
    }

    /**
     * The curved list is the first child of the list layout, and its children are the row views in
     * display order.
     */
    private static ViewGroup rows(AlumniLanding landing) {
        return (ViewGroup) ((ViewGroup) landing.findViewById(R.id.alumni_landing_listlayout)).getChildAt(0);
    }

    /**
     * Reads each row's title view in child order, which is the order the rows are displayed.
     */
    private static List<String> titles(ViewGroup rows) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            titles.add(((TextView) rows.getChildAt(i).findViewById(R.id.ui_curvedlist_title)).getText().toString());
        }
        return titles;
    }

    @Test
    public void listShowsEnabledItemsAndTheDirectCallItemDials() throws Exception {
        AlumniLanding landing = landing();
        ViewGroup rows = rows(landing);
        // Only enabled items appear, and the three social items are missing because they form the
        // social row.
        assertEquals(Arrays.asList("Alumni News", "Call the Alumni Office", "Photos", "Update Your Info"), titles(rows));

        // Row 1 is the direct call item: it opens a call screen with the landing's module id, and
        // that screen shows the number and starts ACTION_DIAL rather than placing the call.
        rows.getChildAt(1).performClick();
        Intent call = shadowOf(landing).getNextStartedActivity();
        assertEquals(ActivityDirectCall.class.getName(), call.getComponent().getClassName());
        assertEquals(20, call.getIntExtra("ModuleID", 0));
        ActivityDirectCall screen = Screens.open(call);
        assertEquals("+15550102030", ((TextView) screen.findViewById(R.id.directcall_number)).getText().toString());
        screen.findViewById(R.id.directcall_call).performClick();
        Intent dial = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The number travels in the dial intent's data URI, after its scheme.
        assertEquals("+15550102030", dial.getData().getSchemeSpecificPart());
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeShowsAGridWhosePhotosItemOpensThePhotostream() throws Exception {
        AlumniLanding landing = landing();
        GridView grid = landing.findViewById(R.id.alumni_landing_main_iconsGrid);
        // The grid holds the same four items as the portrait list, with Photos at position 2.
        assertEquals(4, grid.getAdapter().getCount());
        assertEquals("Photos", ((CurvedListItem) grid.getAdapter().getItem(2)).getTitle());

        grid.performItemClick(null, 2, 0);
        Intent photos = shadowOf(landing).getNextStartedActivity();
        assertEquals(Photostream.class.getName(), photos.getComponent().getClassName());
        // 206 is the sub-module id of the Photos item.
        assertEquals(206, photos.getIntExtra("SubModuleID", 0));
        Photostream stream = Screens.open(photos);
        // The thumbnails grid is the first child of the content pane, and its adapter is attached
        // only once the feed has loaded.
        GridView thumbnails = (GridView) ((ViewGroup) stream.findViewById(R.id.common_baseframe_contentPane)).getChildAt(0);
        Screens.waitFor(() -> thumbnails.getAdapter() != null);
        assertEquals("Reunion Dinner", ((CurvedListItem) thumbnails.getAdapter().getItem(1)).getTitle());
        // Tapping a thumbnail opens that photo's image URL in the app's web view.
        thumbnails.performItemClick(null, 0, 0);
        Intent photo = shadowOf(stream).getNextStartedActivity();
        assertEquals(URLWebView.class.getName(), photo.getComponent().getClassName());
        assertEquals("http://127.0.0.1:8080/v1/photo_homecoming.png", photo.getStringExtra("Link"));
    }

    @Test
    public void threeSocialItemsMakeTheSocialRowFewerJoinTheList() throws Exception {
        AlumniLanding landing = landing();
        LinearLayout social = landing.findViewById(R.id.alumni_landing_main_socialLayout);
        // The social row shows only because exactly three items are in the social group.
        assertEquals(View.VISIBLE, social.getVisibility());
        assertEquals(5, social.getChildCount()); // three icons with two dividers
        assertEquals("Twitter", social.getChildAt(2).getContentDescription());
        // Icons and dividers alternate (icon, divider, icon, divider, icon), so child 2 is the
        // middle icon, Twitter.
        social.getChildAt(2).performClick();
        Intent twitter = shadowOf(landing).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, twitter.getAction());
        assertEquals("https://twitter.com/mirivexalumni", twitter.getDataString());
        // The social intent carries the module id of the landing that opened it.
        assertEquals(20, twitter.getIntExtra("ModuleID", 0));
        // opened as another module, the landing hands on that module's id
        Files.copy(config.toPath(), new File(config.getParentFile(), "submodules_23.json").toPath());
        AlumniLanding other = Screens.open(new Intent(landing, AlumniLanding.class).putExtra("ModuleID", 23));
        Screens.waitFor(() -> other.findViewById(R.id.common_baseframe_Progress).getVisibility() == View.GONE);
        other.<LinearLayout>findViewById(R.id.alumni_landing_main_socialLayout).getChildAt(2).performClick();
        assertEquals(23, shadowOf(other).getNextStartedActivity().getIntExtra("ModuleID", 0));

        // Moving LinkedIn from the social group to the list leaves two social items, so the social
        // row is hidden and all three social items join the top of the list.
        Files.writeString(config.toPath(), Files.readString(config.toPath()).replace("\"group\": \"social\", \"feedURL\": \"https://www.linkedin", "\"group\": \"list\", \"feedURL\": \"https://www.linkedin"));
        // landing() opens module 20 again and reads the edited file.
        AlumniLanding fewer = landing();
        assertEquals(View.GONE, fewer.<View>findViewById(R.id.alumni_landing_main_socialLayout).getVisibility());
        assertEquals(Arrays.asList("Facebook", "Twitter", "LinkedIn", "Alumni News", "Call the Alumni Office", "Photos",
                "Update Your Info"), titles(rows(fewer)));
    }

    @Test
    public void rowIconsMayBeShapesAndShowAgainOnARecycledRow() throws Exception {
        // a sub-module's image may name a shape drawable of the app
        Files.writeString(config.toPath(), Files.readString(config.toPath()).replace("\"codeIdentifier\": \"alumni_news\",",
                "\"codeIdentifier\": \"alumni_news\", \"imageName\": \"bluecircle\","));
        // With imageName naming a shape drawable, the News icon becomes a GradientDrawable.
        AlumniLanding landing = landing();
        ImageView news = rows(landing).getChildAt(0).findViewById(R.id.ui_curvedlist_icon);
        assertTrue(news.getDrawable() instanceof GradientDrawable);

        // a row bound first to an item without an icon, then to one with an icon
        CurvedListItem plain = new CurvedListItem();
        CurvedListItem pictured = new CurvedListItem();
        pictured.setIcon(news.getDrawable());
        CurvedListAdapter adapter = new CurvedListAdapter(landing, Arrays.asList(plain, pictured), new int[5]);
        // With no convertView the adapter inflates a new row; the first item has no icon, so its
        // icon view is hidden.
        View row = adapter.getView(0, null, null);
        assertEquals(View.GONE, row.findViewById(R.id.ui_curvedlist_icon).getVisibility());
        // Passing that row back as convertView for the item with an icon must make the icon
        // visible again, so a recycled row does not keep its hidden icon.
        assertEquals(View.VISIBLE, adapter.getView(1, row, null).findViewById(R.id.ui_curvedlist_icon).getVisibility());
    }

    @Test
    public void contactItemPostsTheFormWithTheAlumniModuleId() throws Exception {
        AlumniLanding landing = landing();
        // Row 3 is the Update Your Info item, which opens the contact form.
        rows(landing).getChildAt(3).performClick();
        ContactFormActivity form = Screens.open(shadowOf(landing).getNextStartedActivity());
        ((TextView) form.findViewById(R.id.contact_form_name)).setText("Jo Alum");
        ((TextView) form.findViewById(R.id.contact_form_email)).setText("jo@example.com");
        ((TextView) form.findViewById(R.id.contact_form_message)).setText("New address");
        form.findViewById(R.id.contact_form_send).performClick();
        // The form finishes only after its post succeeds.
        Screens.waitFor(form::isFinishing);
        assertTrue(form.isFinishing());
        // The posted message carries module 20 and sub-module 207, the contact item's own id.
        try (InputStream kept = new URL("http://127.0.0.1:8080/v1/contact").openStream()) {
            String messages = new String(kept.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(messages, messages.contains("\"mid\":\"20\"") && messages.contains("\"smid\":\"207\""));
        }
    }
}
