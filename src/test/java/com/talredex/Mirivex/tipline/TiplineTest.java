package com.talredex.Mirivex.tipline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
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

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import stubs.FeedServer;

/** The tip line (module 26): its categories from the feed, and the report form that posts a tip. */
@RunWith(RobolectricTestRunner.class)
public class TiplineTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File feeds;
    private FeedServer server;
    private final Context app = ApplicationProvider.getApplicationContext();

    @Before
    public void startServer() throws Exception {
        feeds = tmp.newFolder("feeds");
        new File(feeds, "v1").mkdirs();
        server = new FeedServer(feeds);
        server.start(8080);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Activity openTipLine() throws InterruptedException {
        Class<? extends Activity> screen = ActivityPicker.getModuleClass(app, 26, null).asSubclass(Activity.class);
        Activity landing = Robolectric.buildActivity(screen, new Intent(app, screen).putExtra("Title", "Tip Line")).setup().get();
        waitFor(() -> landing.findViewById(R.id.empty_text).getVisibility() == View.VISIBLE
                || ((RecyclerView) landing.findViewById(R.id.tipline_recyclerview)).getAdapter() != null);
        return landing;
    }

    /** Taps a category row and opens the report form it starts. */
    private Activity report(Activity landing, int row) {
        RecyclerView list = landing.findViewById(R.id.tipline_recyclerview);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        return Robolectric.buildActivity(Activity_TipLine_Report.class, shadowOf(landing).getNextStartedActivity()).setup().get();
    }

    private static String submit(Activity form, String tip) throws InterruptedException {
        TextView answer = form.findViewById(R.id.tipline_report_answer);
        ((TextView) form.findViewById(R.id.tipline_report_text)).setText(tip);
        form.findViewById(R.id.common_topbar_righttext).performClick();
        waitFor(() -> answer.length() > 0 || form.findViewById(R.id.tipline_report_error).getVisibility() == View.VISIBLE);
        return answer.getText().toString();
    }

    @Test
    public void categoriesOpenTheFormWhichPostsTheTipAndRefusesAnEmptyRequiredOne() throws Exception {
        Files.writeString(new File(feeds, "v1/tipline_categories.json").toPath(), "{\"categories\":["
                + "{\"title\":\"Bullying\",\"categoryId\":4,\"IsRequired\":\"true\"},"
                + "{\"title\":\"Talk to someone\",\"categoryId\":7,\"IsRequired\":\"false\"}]}");
        Activity landing = openTipLine();
        assertEquals(2, ((RecyclerView) landing.findViewById(R.id.tipline_recyclerview)).getAdapter().getItemCount());

        Activity bullying = report(landing, 0);
        assertEquals(4, bullying.getIntent().getIntExtra("issuecategory", 0));
        assertEquals("Bullying", ((TextView) bullying.findViewById(R.id.tipline_report_category)).getText().toString());
        assertEquals("", submit(bullying, "  "));
        assertEquals(View.VISIBLE, bullying.findViewById(R.id.tipline_report_error).getVisibility());

        assertEquals("Thank you. Tip 1 (Bullying) was received.", submit(bullying, "Names called at the bus stop"));
        assertEquals(View.INVISIBLE, bullying.findViewById(R.id.tipline_report_error).getVisibility());
        // a category that doesn't require text takes an empty tip; the server counts on
        assertEquals("Thank you. Tip 2 (Talk to someone) was received.", submit(report(landing, 1), ""));
    }

    @Test
    public void failedCategoryFeedShowsNoData() throws Exception {
        Activity landing = openTipLine();
        assertEquals("No Data", ((TextView) landing.findViewById(R.id.empty_text)).getText().toString());
        assertNull(((RecyclerView) landing.findViewById(R.id.tipline_recyclerview)).getAdapter());
    }
}
