/*
 * Drives the Calendar screen against a FeedServer on port 8080 that serves v1/events.json from a
 * temporary folder. Each test writes that file with feed(), dating events relative to today so the
 * upcoming-event rules hold on whatever day the tests run. open() builds the screen as module 3
 * and waits until a list, an error dialog or the empty text appears. rows() flattens the adapter
 * into strings, a header as its day and date and an event as "time|title|location", which the
 * tests compare with expected lists. The tests cover grouping, hidden times, paging, search,
 * categories, details, a feed with no upcoming events, and the error dialog's retry.
 */
package com.talredex.Mirivex.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.commonsware.cwac.adapter.EndlessAdapter;
import com.talredex.Mirivex.Calendar.Activity.Calendar;
import com.talredex.Mirivex.Calendar.Activity.CalendarCategories;
import com.talredex.Mirivex.Calendar.Activity.CalendarDetails;
import com.talredex.Mirivex.R;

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
import java.time.Duration;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import stubs.FeedServer;

/** The calendar module as the main screen opens it (ModuleID 3), on events feeds dated from today. */
@RunWith(RobolectricTestRunner.class)
public class CalendarTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Only the folders are made in setup. A test that never calls feed() gets a 404 from the
     * server, which the error-dialog test relies on.
     */
    private File eventsFile;
    private FeedServer server;
    /**
     * The controller is kept so the categories test can pause, stop, restart and resume the screen
     * around a result.
     */
    private ActivityController<Calendar> controller;
    private Calendar calendar;
    private ListView list;

    @Before
    public void startServer() throws Exception {
        File feeds = tmp.newFolder("feeds");
        eventsFile = new File(feeds, "v1/events.json");
        eventsFile.getParentFile().mkdirs();
        server = new FeedServer(feeds);
        server.start(8080);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Up to 300 rounds, each advancing the main looper's clock by 20 ms so delayed posts and
     * layout run, then sleeping 20 ms for background loads. On timeout it returns quietly and the
     * asserts fail instead.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); // lets the list lay out
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** An event in days from today; more is further JSON fields. */
    private static String event(int n, String title, int days, String time, String more) {
        // Builds the JSON by concatenation, so titles must not contain a double quote or
        // backslash, and "more" must start with a comma. For example, event(2, "Jazz Night", 1, …)
        // is dated tomorrow, located in "Hall 2" and described as "About Jazz Night".
        return "{\"guid\":\"g" + n + "\",\"title\":\"" + title + "\",\"date\":\""
                + LocalDate.now().plusDays(days).format(DateTimeFormatter.ISO_LOCAL_DATE) + "\",\"eventTime\":\"" + time
                + "\",\"location\":\"Hall " + n + "\",\"description\":\"About " + title + "\"" + more + "}";
    }

    private void feed(boolean showTime, String... events) throws Exception {
        // Every feed carries the same two categories, id "1" Sports and id "2" Arts. showTime
        // decides whether rows show times.
        Files.writeString(eventsFile.toPath(), "{\"showTime\":" + showTime + ",\"categories\":[{\"id\":\"1\",\"name\":\"Sports\"},"
                + "{\"id\":\"2\",\"name\":\"Arts\"}],\"events\":[" + String.join(",", events) + "]}");
    }

    private void open() throws InterruptedException {
        Intent intent = new Intent().putExtra("ModuleID", 3).putExtra("BaseModuleID", 3).putExtra("Title", "Calendar");
        controller = Robolectric.buildActivity(Calendar.class, intent).setup();
        calendar = controller.get();
        list = calendar.findViewById(R.id.lazyevents_calendarevent_list);
        // Covers the three ways a load can end: a set adapter, an error dialog, or the visible
        // empty text.
        await(() -> list.getAdapter() != null || ShadowDialog.getLatestDialog() != null
                || calendar.findViewById(R.id.tv_empty_text).getVisibility() == View.VISIBLE);
    }

    /** Each row's texts: a header's day and date, an event's time, title and location. */
    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        // Stops at the first row whose item is null, so rows from there on are left out of the
        // texts.
        for (int i = 0; i < adapter.getCount() && adapter.getItem(i) != null; i++) {
            View row = adapter.getView(i, null, list);
            TextView day = row.findViewById(R.id.common_calendar_DayName);
            // Only header rows have a DayName view, so its presence picks the format. A header
            // becomes day + " " + date, and an event becomes time|title|location.
            rows.add(day != null ? day.getText() + " " + text(row, R.id.common_calendar_EventDate)
                    : text(row, R.id.lazyevents_commonrow_CalendarEventTime) + "|" + text(row, R.id.lazyevents_commonrow_CalendarEventTitle)
                    + "|" + text(row, R.id.lazyevents_commonrow_CalendarLocation));
        }
        return rows;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String header(int days) {
        // java.sql.Date.valueOf gives local midnight of that day, formatted with the default
        // locale to match the screen's headers.
        return new java.text.SimpleDateFormat("EEE MMM d yyyy", Locale.getDefault())
                .format(java.sql.Date.valueOf(LocalDate.now().plusDays(days)));
    }

    @Test
    public void listGroupsEventsUnderDayHeadersWithEachRowsTimeText() throws Exception {
        feed(true, event(1, "Opening Ceremony of the Spring Term", 0, "9:00 AM", ",\"allday\":\"1\""),
                event(2, "Jazz Night", 0, "7:30 PM", ",\"timeOverride\":\"Doors 7 PM\""),
                event(3, "Open Studio", 2, "10:00 AM", ",\"allday\":\"3\""),
                event(4, "Chess Club", 2, "9:05 AM", ""),
                event(5, "Book Fair", 2, "", ",\"allday\":\"1\""));
        open();
        // Traced from the feed: allday "1" shows "All Day" even with a time or an empty one,
        // timeOverride replaces the time, allday "3" shows no time, and an event without either
        // shows its eventTime. The long title is cut after 24 characters and followed by "...".
        assertEquals(List.of(header(0), "All Day|Opening Ceremony of the ...|Hall 1", "Doors 7 PM|Jazz Night|Hall 2",
                header(2), "|Open Studio|Hall 3", "9:05 AM|Chess Club|Hall 4", "All Day|Book Fair|Hall 5"), rows());
    }

    @Test
    public void listShowsTheEventsWithoutTimesWhenTheFeedHidesThem() throws Exception {
        feed(false, event(1, "Jazz Night", 1, "7:30 PM", ""));
        open();
        // With showTime false the time column is empty even though the event has one.
        assertEquals(List.of(header(1), "|Jazz Night|Hall 1"), rows());
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPage() throws Exception {
        String[] events = new String[10];
        for (int i = 0; i < events.length; i++) {
            // Event i falls i days from today, so each of the ten events gets its own header, 20
            // rows in all.
            events[i] = event(i, "Game " + i, i, "7:00 PM", "");
        }
        feed(true, events);
        open();
        EndlessAdapter paged = (EndlessAdapter) list.getAdapter();
        // The first page holds 8 events, each under its own header, plus the pending row that asks
        // for more.
        assertEquals(16 + 1, paged.getCount()); // 8 events, 8 headers, the pending row
        // Selecting the last event brings the pending row below it into view, which starts loading
        // the next page.
        list.setSelection(paged.getCount() - 2); // the last event: the pending row shows below it
        // Both counts must reach 20. A paged count of 20 shows that the pending row is gone,
        // meaning no further page is offered.
        await(() -> paged.getWrappedAdapter().getCount() == 20 && paged.getCount() == 20);
        assertEquals(20, paged.getCount()); // all 10 events, no pending row: no further page
        // Row 19 is the last event, Game 9, nine days out.
        assertEquals("7:00 PM|Game 9|Hall 9", rows().get(19));
    }

    @Test
    public void searchShowsTheMatchingEventsAndSaysWhenNoneMatch() throws Exception {
        // Choir's later description field holds "Jazz standards", so "jazz" should match it as
        // well as Jazz Night, but not Chess Club.
        feed(true, event(1, "Jazz Night", 1, "7:30 PM", ""), event(2, "Chess Club", 2, "4:00 PM", ""),
                event(3, "Choir", 3, "6:00 PM", ",\"description\":\"Jazz standards\""));
        open();
        EditText search = calendar.findViewById(R.id.lazyevents_calendarevent_searchText);
        search.setText("jazz");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Two headers and two events.
        await(() -> rows().size() == 4);
        assertEquals(List.of(header(1), "7:30 PM|Jazz Night|Hall 1", header(3), "6:00 PM|Choir|Hall 3"), rows());

        search.setText("fencing");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        TextView empty = calendar.findViewById(R.id.tv_empty_text);
        await(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals("No Data Available", empty.getText().toString());
    }

    @Test
    public void chosenCategoriesFilterTheList() throws Exception {
        feed(true, event(1, "Jazz Night", 1, "7:30 PM", ",\"categoryId\":\"2\""),
                event(2, "Derby", 1, "3:00 PM", ",\"categoryId\":\"1\""),
                event(3, "Choir", 2, "6:00 PM", ",\"categoryId\":\"2\""));
        open();
        TextView categoriesButton = calendar.findViewById(R.id.common_topbar_righttext);
        assertEquals(View.VISIBLE, categoriesButton.getVisibility());
        categoriesButton.performClick();
        Intent choose = shadowOf(calendar).getNextStartedActivity();
        assertEquals(CalendarCategories.class.getName(), choose.getComponent().getClassName());
        // Pausing and stopping the calendar mirrors the categories screen covering it.
        controller.pause().stop();

        ActivityController<CalendarCategories> categories = Robolectric.buildActivity(CalendarCategories.class, choose).setup();
        assertEquals("Categories", ((TextView) categories.get().findViewById(R.id.common_topbar_title)).getText().toString());
        ListView names = (ListView) ((ViewGroup) categories.get().findViewById(R.id.common_baseframe_contentPane)).getChildAt(0);
        // Position 1 is "Arts", the category with id "2".
        assertEquals("Arts", names.getItemAtPosition(1));
        names.performItemClick(null, 1, 1);
        categories.get().findViewById(R.id.common_topbar_righttext).performClick();
        assertTrue(categories.get().isFinishing());

        // Restart, result and resume follow the system's order, so the result arrives before the
        // screen resumes and reloads.
        controller.restart();
        shadowOf(calendar).receiveResult(choose, shadowOf(categories.get()).getResultCode(), shadowOf(categories.get()).getResultIntent());
        controller.resume();
        await(() -> rows().size() == 4);
        // Only the two events with categoryId "2" remain: Jazz Night and Choir.
        assertEquals(List.of(header(1), "7:30 PM|Jazz Night|Hall 1", header(2), "6:00 PM|Choir|Hall 3"), rows());
    }

    @Test
    public void tappingAnEventShowsItsDetails() throws Exception {
        feed(true, event(1, "Jazz Night", 1, "7:30 PM", ""), event(2, "Book Fair", 3, "9:00 AM",
                ",\"allday\":\"1\",\"url\":\"https://example.edu/fair\",\"endDate\":\""
                        + LocalDate.now().plusDays(4) + "\",\"eventendTime\":\"5:00 PM\""));
        open();
        // The list is header(1), Jazz Night, header(3), Book Fair, so position 3 is Book Fair.
        list.performItemClick(null, 3, 3);
        Intent details = shadowOf(calendar).getNextStartedActivity();
        assertEquals(CalendarDetails.class.getName(), details.getComponent().getClassName());

        Activity screen = Robolectric.buildActivity(CalendarDetails.class, details).setup().get();
        // The details screen spells out the weekday and pads the day to two digits, unlike the
        // list headers.
        String day = new java.text.SimpleDateFormat("EEEE, MMM dd yyyy", Locale.getDefault())
                .format(java.sql.Date.valueOf(LocalDate.now().plusDays(3)));
        String end = new java.text.SimpleDateFormat("EEEE, MMM dd yyyy", Locale.getDefault())
                .format(java.sql.Date.valueOf(LocalDate.now().plusDays(4)));
        assertEquals("Book Fair", text(screen.getWindow().getDecorView(), R.id.common_topbar_title));
        assertEquals(day, text(screen.getWindow().getDecorView(), R.id.calendar_details_date));
        assertEquals("All Day", text(screen.getWindow().getDecorView(), R.id.calendar_details_time));
        // The end line joins "Ends", the end date in the same format and the eventendTime.
        assertEquals("Ends " + end + " 5:00 PM", text(screen.getWindow().getDecorView(), R.id.calendar_details_end));
        assertEquals("Hall 2", text(screen.getWindow().getDecorView(), R.id.calendar_details_location));
        assertEquals("https://example.edu/fair", text(screen.getWindow().getDecorView(), R.id.calendar_details_link));
    }

    @Test
    public void aFeedWithNoUpcomingEventsSaysSo() throws Exception {
        // An event 400 days in the past counts as not upcoming, so the screen shows its empty
        // text.
        feed(true, event(1, "Last Year's Gala", -400, "7:30 PM", ""));
        open();
        TextView empty = calendar.findViewById(R.id.tv_empty_text);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals("No Data Available", empty.getText().toString());
    }

    @Test
    public void aFeedErrorShowsTheDialogWhoseOkLoadsAgain() throws Exception {
        open(); // no events file: 404
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        // The file is written before OK is pressed so that the reload started by OK finds it.
        feed(true, event(1, "Jazz Night", 1, "7:30 PM", ""));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> list.getAdapter() != null);
        assertEquals(List.of(header(1), "7:30 PM|Jazz Night|Hall 1"), rows());
    }
}
