package com.talredex.Mirivex.SubModuleConfig;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.talredex.Mirivex.ApplicationController.ApplicationController;
import com.talredex.Mirivex.Config.Model.Module;
import com.talredex.Mirivex.Config.Parser.ConfigFeedParser;
import com.talredex.Mirivex.UI.CurveSlide.Curve.CurveUiMainScreen;

import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubs.FeedServer;

/**
 * Test helper: serves the sample feeds, opens a module of the sample config as the main screen does, opens started
 * screens, waits for feeds.
 */
public class Screens {

    /** Serves a copy of the sample feeds (the files of feeds/v1) on the app's port, 8080; a test may change the copy. */
    public static FeedServer serveSampleFeeds(TemporaryFolder tmp) throws IOException {
        // This creates feeds/v1. The server root is feeds, so URLs begin with v1/.
        File v1 = tmp.newFolder("feeds", "v1");
        // The path is relative to the working directory; subfolders are not copied.
        for (File f : new File("feeds/v1").listFiles()) {
            if (f.isFile()) {
                Files.copy(f.toPath(), new File(v1, f.getName()).toPath());
            }
        }
        FeedServer server = new FeedServer(v1.getParentFile());
        server.start(8080);
        return server;
    }

    /** The screen that a tap on the module opens from the main screen (sample config feeds/v1/config.json). */
    public static <T extends Activity> T openModule(int id) throws Exception {
        // FileProvider keeps in a static cache the files folder of the test that used it first; each test has its own
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        // A new parser's getParsedData is read below, so the parsed config must outlive this
        // parser instance.
        new ConfigFeedParser().parse(Files.readString(Paths.get("feeds/v1/config.json")));
        // The "curve" main screen is the one built here.
        ApplicationController.primaryUI = "curve";
        CurveUiMainScreen main = Robolectric.buildActivity(CurveUiMainScreen.class).setup().get();
        // Every module with the id is clicked. With no match, nothing is started and open gets a
        // null intent.
        for (Module module : new ConfigFeedParser().getParsedData().getModules()) {
            if (module.getId() == id) {
                main.onItemClick(module);
            }
        }
        return open(shadowOf(main).getNextStartedActivity());
    }

    /** Opens the screen of a started intent. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T open(Intent intent) throws Exception {
        // The cast is unchecked: the caller's T must match the started screen.
        Class<T> screen = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Runs the main looper until done (a feed arrived), at most 10 s. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds of 20 ms, that is 10 s, and then a final idle for queued tasks.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A finger tap on the row at the position of the list (scrolled to it first). */
    public static void tapRow(RecyclerView list, int position) {
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400)); // past the double-tap time
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        // The centre of the row, in the list's coordinates, since left and top are relative to the
        // parent.
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // An up at the same point 50 ms after the down makes a tap, not a move or a long press.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }
}
