/*
 * Drives the radio screen against a local feed server on port 8080 and Robolectric's shadow media
 * player, checking status text, player state, data source and notifications. serveStations writes
 * a station list with one .pls station and one .m3u station whose .m3u names a second list, and
 * registers 4 s of media for each stream URL. The create listener keeps player pointed at the
 * shadow of the newest player. Tests open the screen through open or play, which poll the main
 * looper via waitFor, then tap controls and advance the looper clock to reach preparation and
 * completion.
 */
package com.talredex.Mirivex.Radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.talredex.Mirivex.ActivityPicker;
import com.talredex.Mirivex.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubs.FeedServer;

/** The radio screen (module 21) and PlaybackService: .pls and nested .m3u stations, pause, resume, stop, the notification. */
@RunWith(RobolectricTestRunner.class)
public class RadioTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private FeedServer server;
    private String tone;
    /**
     * Shadow of the newest MediaPlayer the app creates, assigned by the create listener registered
     * in serveStations; it stays null until a station is tapped.
     */
    private ShadowMediaPlayer player;
    private final Context app = ApplicationProvider.getApplicationContext();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    @Before
    public void serveStations() throws Exception {
        // the host binds the app's own service, as a phone does
        System.setProperty("robolectric.bindRealServices", "true");
        File feeds = tmp.newFolder("feeds");
        server = new FeedServer(feeds);
        server.start(8080);
        // Every station, playlist and stream URL hangs off this base, so tone is the full URL that
        // the playlists name and that the player should end up with.
        String radio = server.url() + "v1/radio/";
        tone = radio + "tone.wav";
        // Station list the screen loads: position 0 is Campus FM via campus.pls with an image
        // name, and position 1 is Lecture Hall via lectures.m3u with no image.
        write(feeds, "v1/radio.json", "[{\"title\":\"Campus FM\",\"url\":\"" + radio + "campus.pls\",\"imageName\":\"radio_wheel\"},"
                + "{\"title\":\"Lecture Hall\",\"url\":\"" + radio + "lectures.m3u\"}]");
        write(feeds, "v1/radio/campus.pls", "[playlist]\nFile1=" + tone + "\nTitle1=Campus FM\nLength1=-1\nNumberOfEntries=1\n");
        // lectures.m3u holds only the relative name chunk.m3u, so reaching a playable stream takes
        // a second fetch of that nested list.
        write(feeds, "v1/radio/lectures.m3u", "#EXTM3U\nchunk.m3u\n");
        // The nested list has two entries, tone?part=1 under an EXTINF line and tone?part=2 after
        // a blank line; the query strings keep the two data sources distinct.
        write(feeds, "v1/radio/chunk.m3u", "#EXTM3U\n#EXTINF:4,Part 1\n" + tone + "?part=1\n\n" + tone + "?part=2\n");
        // what the device's player learns of each stream: 4 s of audio
        for (String url : new String[]{tone, tone + "?part=1", tone + "?part=2"})
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(4000, 0));
        // Each new player replaces player, so after a station switch the field refers to the
        // player made last.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = shadow);
    }

    @After
    public void stopServer() {
        server.stop();
        // System properties are JVM-wide, so the one set in serveStations is cleared here and does
        // not carry into other test classes.
        System.clearProperty("robolectric.bindRealServices");
    }

    private static void write(File feeds, String path, String text) throws Exception {
        File file = new File(feeds, path);
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
    }

    /**
     * Idles the main looper up to 250 times, 20 ms apart (about 5 s), so callbacks posted from
     * other threads run. It returns quietly on timeout and leaves failing to the assertion that
     * follows; the last idle runs callbacks queued by the final check.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The module 21 screen, opened with the given extras, once its station list is in. */
    private Activity open(Intent intent) throws InterruptedException {
        // Asks the picker for module 21's screen class with no module object, the same class the
        // notification tap reopens later.
        Class<? extends Activity> screen = ActivityPicker.getModuleClass(app, 21, null).asSubclass(Activity.class);
        Activity radio = Robolectric.buildActivity(screen, intent.setClass(app, screen)).setup().get();
        // Waits until the station list has an adapter, taken as the station feed having loaded; an
        // item click before that would have no rows to hit.
        waitFor(() -> ((ListView) radio.findViewById(R.id.radio_stations)).getAdapter() != null);
        return radio;
    }

    private static String text(Activity radio, int id) {
        return ((TextView) radio.findViewById(id)).getText().toString();
    }

    private Activity play(int station) throws InterruptedException {
        Activity radio = open(new Intent().putExtra("Title", "Radio"));
        ListView stations = radio.findViewById(R.id.radio_stations);
        // Fires the list's item click with only a position; the view is null and the id 0.
        stations.performItemClick(null, station, 0);
        // Polls until the status reads Playing, so the caller gets a screen whose station has
        // started.
        waitFor(() -> text(radio, R.id.radio_status).equals("Playing"));
        return radio;
    }

    @Test
    public void plsStationPlaysWithItsNotificationPausesResumesAndStops() throws Exception {
        Activity radio = play(0);
        assertEquals("Playing", text(radio, R.id.radio_status));
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        // The player must hold the .pls File1 URL itself, not the playlist URL, which shows the
        // playlist was parsed.
        assertEquals(DataSource.toDataSource(tone), player.getDataSource());
        // First posted notification, expected to name the station and to sit on a channel that
        // exists.
        Notification playing = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Playing Campus FM", playing.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNotNull(notifications.getNotificationChannel(playing.getChannelId()));

        // Pause takes effect at once: status, player state and the removed notification are
        // checked without waiting.
        radio.findViewById(R.id.radio_pause).performClick();
        assertEquals("Paused", text(radio, R.id.radio_status));
        assertEquals(ShadowMediaPlayer.State.PAUSED, player.getState());
        assertEquals(0, shadowOf(notifications).size());

        radio.findViewById(R.id.radio_play).performClick();
        // Resuming reposts the notification asynchronously, so the test waits for it before
        // checking state.
        waitFor(() -> shadowOf(notifications).size() == 1);
        assertEquals("Playing", text(radio, R.id.radio_status));
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());

        radio.findViewById(R.id.radio_stop).performClick();
        waitFor(() -> text(radio, R.id.radio_status).equals("Stopped"));
        assertEquals("Stopped", text(radio, R.id.radio_status));
        assertEquals(ShadowMediaPlayer.State.STOPPED, player.getState());
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void stationChosenWhilePausedIsLeftAloneUntilPrepared() throws Exception {
        Activity radio = play(0);
        radio.findViewById(R.id.radio_pause).performClick();
        // the next station takes a second to prepare; the player refuses a call that its state does not allow
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(tone + "?part=1"), new ShadowMediaPlayer.MediaInfo(4000, 1000));
        // ASSERT makes the shadow throw on any call that the player's current state does not
        // permit, instead of ignoring it; it is set on the player that player refers to at this
        // moment.
        player.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
        ((ListView) radio.findViewById(R.id.radio_stations)).performItemClick(null, 1, 0);
        waitFor(() -> player.getState() == ShadowMediaPlayer.State.PREPARING);
        // Pause is tapped while the new stream is still preparing.
        radio.findViewById(R.id.radio_pause).performClick();

        // Advancing the clock by the 1000 ms delay completes preparation; the player is then
        // expected STARTED on part=1, so the pause tap during preparation did not stop it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        waitFor(() -> text(radio, R.id.radio_status).equals("Playing"));
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        assertEquals(DataSource.toDataSource(tone + "?part=1"), player.getDataSource());
    }

    @Test
    public void m3uStationResolvesItsNestedListAndPlaysTheNextEntryOnCompletion() throws Exception {
        Activity radio = play(1);
        // Station 1 plays the first entry of the nested chunk.m3u, not either .m3u URL.
        assertEquals(DataSource.toDataSource(tone + "?part=1"), player.getDataSource());

        // 4100 ms passes the 4000 ms duration registered for part=1, so the shadow reports
        // completion and the next entry is expected to start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4100));
        waitFor(() -> player.getState() == ShadowMediaPlayer.State.STARTED);
        assertEquals(DataSource.toDataSource(tone + "?part=2"), player.getDataSource());
        assertEquals("Playing", text(radio, R.id.radio_status));
    }

    @Test
    public void notificationReopensTheScreenOnThePlayingStation() throws Exception {
        play(0);
        PendingIntent tap = shadowOf(notifications).getAllNotifications().get(0).contentIntent;
        assertTrue(shadowOf(tap).isImmutable());

        tap.send();
        // Sending the PendingIntent records the start on the application's shadow, not on an
        // activity.
        Intent reopen = shadowOf((android.app.Application) app).getNextStartedActivity();
        // The extra holds the station's playlist URL, .../v1/radio/campus.pls, built here by
        // swapping the file name in tone.
        assertEquals(tone.replace("tone.wav", "campus.pls"), reopen.getStringExtra("RADIO_URL"));
        Activity again = Robolectric.buildActivity(ActivityPicker.getModuleClass(app, 21, null).asSubclass(Activity.class), reopen)
                .setup().get();
        // The reopened screen is expected to show Playing without any tap, since playback carries
        // on in the service.
        waitFor(() -> text(again, R.id.radio_status).equals("Playing"));
        assertEquals("Campus FM", text(again, R.id.radio_title));
        assertEquals("Playing", text(again, R.id.radio_status));
    }
}
