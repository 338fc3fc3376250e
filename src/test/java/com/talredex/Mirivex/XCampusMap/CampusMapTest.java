/*
 * Robolectric tests of the module-7 campus map, with map, marker, camera, icon and location
 * classes replaced by the PlayServices shadows listed in @Config. Those shadows render the map as
 * one line of text, "map <type>, camera <lat>,<lng> zoom <z>; pin <name> at ...", and the tests
 * read that line back. A local feed server on port 8080 serves the "feeds" folder for the module's
 * own fetch. openFeed instead parses the sample campus map feed in the test, applies one textual
 * change, and hands the buildings to the map in an intent extra. A map counts as loaded once its
 * side index is visible. The other tests check the letter list and search, the map type popup,
 * GPS, the details screen, the campus list, and a failed fetch.
 */
package com.talredex.Mirivex.XCampusMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.mirivex.groupchat.mvp.DataManager;
import com.talredex.Mirivex.ActivityPicker;
import com.talredex.Mirivex.R;
import com.talredex.Mirivex.XCampusMap.Activity.CampusLocationList;
import com.talredex.Mirivex.XCampusMap.Activity.CampusMap;
import com.talredex.Mirivex.XCampusMap.Activity.CampusMapDetail;
import com.talredex.Mirivex.XCampusMap.Parser.MapFeedParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubs.FeedServer;
import stubs.PlayServices;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PlayServices.MapFragment.class, PlayServices.Map.class, PlayServices.Pin.class, PlayServices.Camera.class,
        PlayServices.CameraFactory.class, PlayServices.Icons.class, PlayServices.Location.class})
public class CampusMapTest {

    // The application context, used to build intents and to reach the location service.
    private final Context app = ApplicationProvider.getApplicationContext();
    private FeedServer server;

    @Before
    public void startServer() throws Exception {
        // Serves the feeds folder, resolved against the working directory, on port 8080 for the
        // whole test.
        server = new FeedServer(new File("feeds"));
        server.start(8080);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    // Polls up to 200 times: sleeps 25 ms of real time, then advances the paused main looper by 20
    // ms. That caps the wait at about 5 seconds. On timeout it returns quietly and the next
    // assertion fails.
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** Opens module 7 as the main screen does, and waits for its map feed. */
    private CampusMap openModule() throws InterruptedException {
        // The same extras the main screen uses: ModuleID 7 and the title.
        return open(new Intent(app, ActivityPicker.getModuleClass(app, 7, null))
                .putExtra("ModuleID", 7).putExtra("Title", "Campus Map"));
    }

    private static CampusMap open(Intent intent) throws InterruptedException {
        CampusMap map = Robolectric.buildActivity(CampusMap.class, intent).setup().get();
        // The side index becomes visible once the buildings are in, so it serves as the ready
        // signal.
        await(() -> map.findViewById(R.id.side_index).getVisibility() == View.VISIBLE);
        return map;
    }

    /** The sample feed with one change, handed to the map as the "buildings" extra. */
    private static CampusMap openFeed(String from, String to) throws Exception {
        MapFeedParser parser = new MapFeedParser();
        // String.replace changes every match, not just the first. The change must therefore target
        // text that appears only where it is meant to.
        parser.parse(new String(Files.readAllBytes(new File("feeds/v1/campusmap.json").toPath())).replace(from, to));
        // The parsed buildings go into the intent under "buildings".
        return open(new Intent().putExtra("buildings", parser.getMapFeed().getBuildings()));
    }

    /** The map as the map stand-in draws it: type, camera, pins. */
    private static String mapText(Activity activity) {
        // The map container's first child is the TextView the shadow map writes into.
        return ((TextView) ((ViewGroup) activity.findViewById(R.id.xcampusmap_main_mapView)).getChildAt(0)).getText().toString();
    }

    private static int pins(Activity activity) {
        // Splitting on "; pin " gives one more part than there are pins. For example, "map normal,
        // camera ...; pin A at ...; pin B at ..." splits into 3 parts, which means 2 pins.
        return mapText(activity).split("; pin ").length - 1;
    }

    private static String row(RecyclerView list, int position) {
        // Idling 100 ms lets the RecyclerView lay out. A position that is not laid out has no view
        // holder, and the call would throw NullPointerException.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView).getText().toString();
    }

    private void fix(double lat, double lng) {
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        // simulateLocation delivers the fix to registered listeners. The following idle runs
        // whatever they post to the main thread.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pinsEveryBuildingOrOnlyTheDefaultOneAtTheDefaultCampusView() throws Exception {
        CampusMap map = openModule();
        // The default campus view: normal map type, the default building's coordinates, zoom 16.
        assertTrue(mapText(map).startsWith("map normal, camera 42.3601,-71.0942 zoom 16.0"));
        assertEquals(8, pins(map));
        assertEquals("Founders Hall", ((TextView) map.findViewById(R.id.xcampusmap_marker_item_title)).getText().toString());

        // With pinsEnabled false, only the default building keeps a pin.
        CampusMap defaultOnly = openFeed("\"pinsEnabled\": true", "\"pinsEnabled\": false");
        assertEquals(1, pins(defaultOnly));
        assertTrue(mapText(defaultOnly).contains("; pin Founders Hall at 42.3601,-71.0942"));
    }

    @Test
    public void listsBuildingsByLetterWithSearchAndIndex() throws Exception {
        CampusMap map = openModule();
        RecyclerView list = map.findViewById(R.id.rv_map_location_list);
        // 15 rows including the letter headers. Row 0 is header "A" and row 1 is the first
        // building under it.
        assertEquals(15, list.getAdapter().getItemCount());
        assertEquals("A", row(list, 0));
        assertEquals("Art Center", row(list, 1));

        ((EditText) map.findViewById(R.id.xcampusmap_search_searchText)).setText("HALL");
        await(() -> list.getAdapter().getItemCount() == 1);
        assertEquals("Founders Hall", row(list, 0));
        // The search icon clears the search, and all 15 rows come back.
        map.findViewById(R.id.directory_main_searchicon).performClick();
        await(() -> list.getAdapter().getItemCount() == 15);

        // "#", the index's last letter, scrolls to the section of the buildings named with a number
        ViewGroup index = map.findViewById(R.id.side_index);
        index.getChildAt(index.getChildCount() - 1).performClick();
        // The "1" header is at position 13 and is also the last visible row after the scroll.
        assertEquals("1", row(list, 13));
        assertEquals(13, ((LinearLayoutManager) list.getLayoutManager()).findLastVisibleItemPosition());
    }

    @Test
    public void indexSkipsAHiddenCentreBuilding() throws Exception {
        // Hiding the centre building removes two rows, 15 down to 13, so the "1" header moves from
        // 13 to 11. The pin count stays at 8.
        CampusMap map = openFeed("\"centerPointVisible\": 1", "\"centerPointVisible\": 0");
        RecyclerView list = map.findViewById(R.id.rv_map_location_list);
        assertEquals(13, list.getAdapter().getItemCount());
        assertEquals(8, pins(map));

        ViewGroup index = map.findViewById(R.id.side_index);
        index.getChildAt(index.getChildCount() - 1).performClick();
        assertEquals("1", row(list, 11));
        assertEquals(11, ((LinearLayoutManager) list.getLayoutManager()).findLastVisibleItemPosition());
    }

    @Test
    public void mapTypeChoiceIsKeptForTheDetailsMap() throws Exception {
        CampusMap map = openModule();
        map.findViewById(R.id.xcampusmap_header_map_view).performClick();
        // The popup's second entry is the satellite type.
        TextView satellite = (TextView) ((ViewGroup) shadowOf(map.getApplication()).getLatestPopupWindow().getContentView()).getChildAt(1);
        assertEquals("Satellite", satellite.getText().toString());
        satellite.performClick();
        assertTrue(mapText(map).startsWith("map satellite"));

        ((View) map.findViewById(R.id.xcampusmap_marker_item_title).getParent()).performClick();
        Activity detail = Robolectric.buildActivity(CampusMapDetail.class, shadowOf(map).getNextStartedActivity()).setup().get();
        // Idling lets the detail screen's map draw before its text is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The type chosen on the main map carries over to the details map.
        assertTrue(mapText(detail).startsWith("map satellite"));
    }

    @Test
    public void gpsMovesToTheUserOrWarnsOffCampus() throws Exception {
        CampusMap map = openModule();
        map.findViewById(R.id.xcampusmap_header_gps).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The GPS button asks for location permission first, so the request must exist before it
        // is answered.
        ShadowActivity.PermissionsRequest asked = shadowOf(map).getLastRequestedPermission();
        assertNotNull(asked);
        shadowOf(map.getApplication()).grantPermissions(asked.requestedPermissions);
        // new int[n] is all zeros, and 0 is PackageManager.PERMISSION_GRANTED, so every permission
        // counts as granted.
        map.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
        fix(42.3590, -71.0950);
        assertTrue(mapText(map).contains("camera 42.3590,-71.0950"));
        // The fix is stored as a string. 42.3590 becomes "42.359" because the double's text form
        // drops the trailing zero.
        assertEquals("42.359", DataManager.getInstance().getString("key_latitude", null));

        map.findViewById(R.id.xcampusmap_header_gps).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A fix far from campus raises the off-campus dialog, and the camera stays at the last
        // on-campus fix.
        fix(40.7128, -74.0060);
        AlertDialog offCampus = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(offCampus.isShowing());
        assertEquals(app.getString(R.string.offCampusHeader), shadowOf(offCampus).getTitle().toString());
        assertTrue(mapText(map).contains("camera 42.3590,-71.0950"));
    }

    @Test
    public void detailsShowTheBuildingAndOpenMapAppAndDialer() throws Exception {
        CampusMap map = openModule();
        ((View) map.findViewById(R.id.xcampusmap_marker_item_title).getParent()).performClick();
        Activity detail = Robolectric.buildActivity(CampusMapDetail.class, shadowOf(map).getNextStartedActivity()).setup().get();
        // The initial shown is the first letter of "Founders Hall".
        assertEquals("F", ((TextView) detail.findViewById(R.id.tvNameInitial)).getText().toString());
        assertEquals("Cambridge MA 02139", ((TextView) detail.findViewById(R.id.xcampusmap_details_displayaddress2)).getText().toString());
        assertEquals("Admissions and the registrar. Open 8am\u20135pm.",
                ((TextView) detail.findViewById(R.id.xcampusmap_details_displaydescription)).getText().toString());

        detail.findViewById(R.id.xcampusmap_details_addresslayout).performClick();
        // The address row opens a geo URI built from the building's coordinates plus a query.
        assertTrue(shadowOf(detail).getNextStartedActivity().getDataString().startsWith("geo:42.3601,-71.0942?q="));
        detail.findViewById(R.id.xcampusmap_details_phonelayout).performClick();
        Intent dial = shadowOf(detail).getNextStartedActivity();
        // ACTION_DIAL only fills in the dialer, so no call permission is involved.
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:617-555-0100", dial.getDataString());
    }

    @Test
    public void campusListOpensTheMapOfTheChosenCampus() throws Exception {
        CampusMap map = openModule();
        TextView campusesButton = map.findViewById(R.id.common_topbar_righttext);
        assertEquals("Campuses", campusesButton.getText().toString());
        assertEquals(View.VISIBLE, campusesButton.getVisibility());
        campusesButton.performClick();
        Activity campuses = Robolectric.buildActivity(CampusLocationList.class, shadowOf(map).getNextStartedActivity()).setup().get();
        RecyclerView list = (RecyclerView) ((ViewGroup) campuses.findViewById(R.id.common_baseframe_contentPane)).getChildAt(0);
        // Position 1 is the second campus, "Harbor Campus".
        assertEquals("Harbor Campus", ((TextView) list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.links_row_title)).getText().toString());
        list.findViewHolderForAdapterPosition(1).itemView.performClick();

        CampusMap harbor = open(shadowOf(campuses).getNextStartedActivity());
        // The chosen campus brings its own camera and zoom (15 instead of 16), 4 pins, and 6 list
        // rows. Row 0 is a header, so Boathouse is at row 1.
        assertTrue(mapText(harbor).startsWith("map normal, camera 42.3135,-71.0384 zoom 15.0"));
        assertEquals(4, pins(harbor));
        RecyclerView buildings = harbor.findViewById(R.id.rv_map_location_list);
        assertEquals(6, buildings.getAdapter().getItemCount());
        assertEquals("Boathouse", row(buildings, 1));

        // one campus: no campus list to open
        MapFeedParser parser = new MapFeedParser();
        parser.parse(Files.readString(new File("feeds/v1/campusmap.json").toPath()));
        // Removing the second campus leaves one, so the "Campuses" button is hidden.
        parser.getMapFeed().getBuildings().getCampus().remove(1);
        CampusMap single = open(new Intent().putExtra("buildings", parser.getMapFeed().getBuildings()));
        assertEquals(View.GONE, single.findViewById(R.id.common_topbar_righttext).getVisibility());
    }

    @Test
    public void unreachableFeedShowsAnError() throws Exception {
        // With the server stopped, the map's fetch fails. The toast appears and the side index
        // stays hidden.
        server.stop();
        CampusMap map = Robolectric.buildActivity(CampusMap.class, new Intent()).setup().get();
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Unable to retrieve data!", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, map.findViewById(R.id.side_index).getVisibility());
        // Restarted before @After stops it again.
        server.start(8080);
    }
}
