/*
 * Stand-in for a phone running the app: a Robolectric "device" driven from standard input.
 * Starts FeedServer (the stand-in feed server) on 127.0.0.1 with the sample feeds of -Dfeeds (default ./feeds) and the
 * users file -Dusers, points the app at it (System property mirivex.baseFeedUrl), starts the manifest's MAIN/LAUNCHER
 * activity, lets the main looper and background tasks settle, follows started activities and prints the screen.
 * Commands, one per line from stdin (or the file -Dcommands): tap <text|id>, type <id> <text>, back, shot <file.png>, quit.
 * -Dapplog=1 prints the app's Log output to stderr. Not a test (surefire skips it); run through stubs.RunApp.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Device {
    private static class Screen {
        final ActivityController<? extends Activity> ctl;
        final Intent intent;
        final int requestCode;
        boolean stopped;

        Screen(ActivityController<? extends Activity> ctl, Intent intent, int requestCode) {
            this.ctl = ctl;
            this.intent = intent;
            this.requestCode = requestCode;
        }
    }

    private final LinkedList<Screen> stack = new LinkedList<>(); // last = top
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;
    private Context ctx;
    private int toasts;

    @Test
    public void run() throws Exception {
        if (System.getProperty("applog") != null) {
            ShadowLog.stream = System.err;
        }
        String users = System.getProperty("users");
        FeedServer server = new FeedServer(new File(System.getProperty("feeds", "feeds")), users == null ? null : new File(users));
        server.start(0);
        System.setProperty("mirivex.baseFeedUrl", server.url());
        System.out.println("feed server " + server.url() + " (folder " + System.getProperty("feeds", "feeds") + ")");
        try {
            ctx = RuntimeEnvironment.getApplication();
            open(ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName()), -1);
            settle();
            print();
            String script = System.getProperty("commands");
            BufferedReader in = new BufferedReader(script != null ? new FileReader(script) : new InputStreamReader(System.in));
            for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
                if (line.trim().isEmpty()) {
                    continue;
                }
                System.out.println("> " + line.trim());
                command(line.trim());
                settle();
                print();
            }
        } finally {
            server.stop();
        }
    }

    private void command(String line) throws Exception {
        String[] w = line.split("\\s+", 3);
        String arg = line.contains(" ") ? line.substring(line.indexOf(' ') + 1).trim() : "";
        Dialog dialog = dialog();
        Activity top = stack.isEmpty() ? null : stack.getLast().ctl.get();
        if (w[0].equals("tap")) {
            View root = dialog != null ? dialog.getWindow().getDecorView() : top != null ? top.getWindow().getDecorView() : null;
            if (root == null || !tap(root, arg)) { // a showing dialog is modal, as on a device
                System.out.println("no view \"" + arg + "\"" + (dialog != null ? " in the dialog" : ""));
            }
        } else if (w[0].equals("type") && w.length == 3) {
            View v = find(dialog != null ? dialog.getWindow().getDecorView() : top != null ? top.getWindow().getDecorView() : null, w[1]);
            if (v instanceof TextView) {
                ((TextView) v).setText(w[2]);
            } else {
                System.out.println("no text field id=" + w[1]);
            }
        } else if (w[0].equals("back")) {
            if (dialog != null) {
                dialog.onBackPressed();
            } else if (top != null) {
                top.onBackPressed();
            }
        } else if (w[0].equals("shot") && top != null) {
            View d = top.getWindow().getDecorView();
            Bitmap b = Bitmap.createBitmap(Math.max(1, d.getWidth()), Math.max(1, d.getHeight()), Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(b);
            d.draw(c);
            if (dialog != null) {
                View dd = dialog.getWindow().getDecorView();
                c.translate((d.getWidth() - dd.getWidth()) / 2f, (d.getHeight() - dd.getHeight()) / 2f);
                dd.draw(c);
            }
            try (FileOutputStream out = new FileOutputStream(arg)) {
                b.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("saved " + arg + " (" + b.getWidth() + "x" + b.getHeight() + ")");
        } else {
            System.out.println("commands: tap <text|id>, type <id> <text>, back, shot <file.png>, quit");
        }
    }

    /** Runs the main looper in step with real time until no task is due, no AsyncTask runs and nothing changes (<= 10 s). */
    private void settle() throws Exception {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 10_000;
        long quietSince = 0;
        while (System.currentTimeMillis() < end) {
            looper.idleFor(Duration.ofMillis(50));
            boolean changed = follow();
            Duration next = looper.getNextScheduledTaskTime();
            long wait = !next.isZero() && next.toMillis() - android.os.SystemClock.uptimeMillis() < 3000 ? 3000 : 600;
            if (changed || !looper.isIdle() || busy()) {
                quietSince = 0;
            } else if (quietSince == 0) {
                quietSince = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - quietSince >= wait) {
                return;
            }
            Thread.sleep(50);
        }
    }

    /** True while an AsyncTask or a background Looper (e.g. an IntentService's) has work. */
    private boolean busy() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        boolean busy = pool.getActiveCount() > 0 || !pool.getQueue().isEmpty();
        for (Looper l : ShadowLooper.getAllLoopers()) {
            busy |= l != Looper.getMainLooper() && !shadowOf(l).isIdle();
        }
        return busy;
    }

    /** Runs a started service of the app: one instance per class, recreated after it stopped itself. */
    private void startService(Intent intent) {
        try {
            String name = intent.getComponent() != null ? intent.getComponent().getClassName()
                    : ctx.getPackageManager().resolveService(intent, 0).serviceInfo.name;
            ServiceController<? extends Service> sc = services.get(name);
            if (sc == null || shadowOf(sc.get()).isStoppedBySelf()) {
                sc = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                services.put(name, sc);
            }
            sc.withIntent(intent).startCommand(0, ++startId);
        } catch (Exception e) {
            System.out.println("(service not started: " + intent + ": " + e + ")");
        }
    }

    /** Opens started activities of the app on top, drops finished ones; true if the stack changed. */
    private boolean follow() {
        List<ShadowActivity.IntentForResult> started = new ArrayList<>();
        for (ShadowActivity.IntentForResult i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivityForResult()) != null; ) {
            started.add(i);
        }
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        Collections.reverse(started); // the queue gives the latest first
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            startService(i);
        }
        for (ShadowActivity.IntentForResult i : started) {
            open(i.intent, i.requestCode);
        }
        boolean changed = !started.isEmpty();
        for (int k = stack.size() - 1; k >= 0; k--) {
            Screen s = stack.get(k);
            if (s.ctl.get().isFinishing()) {
                if (!s.stopped) {
                    s.ctl.pause().stop();
                }
                s.ctl.destroy();
                stack.remove(k);
                changed = true;
                if (k > 0 && k == stack.size()) {
                    Screen below = stack.get(k - 1);
                    below.ctl.restart();
                    below.stopped = false;
                    if (s.requestCode >= 0) {
                        ShadowActivity f = shadowOf(s.ctl.get());
                        shadowOf(below.ctl.get()).receiveResult(s.intent, f.getResultCode(), f.getResultIntent());
                    }
                    below.ctl.resume();
                }
            }
        }
        return changed;
    }

    private void open(Intent intent, int requestCode) {
        ComponentName c = intent.getComponent();
        ResolveInfo r = c == null ? ctx.getPackageManager().resolveActivity(intent, 0) : null;
        c = r != null ? new ComponentName(r.activityInfo.packageName, r.activityInfo.name) : c;
        Class<? extends Activity> cls;
        try {
            cls = Class.forName(c.getClassName()).asSubclass(Activity.class);
        } catch (Exception e) {
            System.out.println("(intent for outside the app: " + intent + ")");
            return;
        }
        if (!stack.isEmpty() && !stack.getLast().stopped) {
            stack.getLast().ctl.pause().stop();
            stack.getLast().stopped = true;
        }
        stack.add(new Screen(Robolectric.buildActivity(cls, intent).setup(), intent, requestCode));
    }

    private Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int k = shown.size() - 1; k >= 0; k--) {
            if (shown.get(k).isShowing()) {
                return shown.get(k);
            }
        }
        return null;
    }

    private void print() {
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("toast \"" + ShadowToast.getTextOfLatestToast() + "\"");
        }
        if (ShadowProcess.wasKilled(android.os.Process.myPid())) {
            System.out.println("(app process killed)");
        }
        if (stack.isEmpty()) {
            System.out.println("== no activity (app closed)");
            return;
        }
        System.out.println("== " + stack.getLast().ctl.get().getClass().getName());
        dump(stack.getLast().ctl.get().getWindow().getDecorView(), false);
        Dialog d = dialog();
        if (d != null) {
            System.out.println("-- dialog " + d.getClass().getName());
            dump(d.getWindow().getDecorView(), false);
        }
    }

    /** Prints views with text or an id; plain layout groups only inside an activity's content (not window/dialog frames). */
    private void dump(View v, boolean inContent) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = idName(v);
        boolean plainGroup = v instanceof ViewGroup && !(v instanceof AdapterView) && !v.isClickable();
        if (v instanceof TextView || id != null && (inContent || !plainGroup)) {
            System.out.println("  " + v.getClass().getSimpleName() + (id != null ? " id=" + id : "")
                    + (v instanceof TextView ? " \"" + String.valueOf(((TextView) v).getText()).replace("\n", "\\n") + "\"" : ""));
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                dump(((ViewGroup) v).getChildAt(i), inContent || v.getId() == android.R.id.content && v.getContext() instanceof Activity);
            }
        }
    }

    private String idName(View v) {
        try {
            return v.getId() == View.NO_ID || (v.getId() >>> 24) == 0 ? null : v.getResources().getResourceEntryName(v.getId());
        } catch (RuntimeException e) {
            return null;
        }
    }

    private boolean matches(View v, String arg) {
        return v.getVisibility() == View.VISIBLE && (arg.equals(idName(v))
                || v instanceof TextView && arg.equals(String.valueOf(((TextView) v).getText()).trim()));
    }

    private View find(View v, String arg) {
        if (v == null || v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (matches(v, arg)) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), arg);
            if (f != null) {
                return f;
            }
        }
        return null;
    }

    /** Clicks the list row showing arg, else the view (or its nearest clickable parent) with that text or id. */
    private boolean tap(View root, String arg) {
        View v = find(root, arg);
        if (v == null) {
            return false;
        }
        for (View p = v; p.getParent() instanceof View; p = (View) p.getParent()) {
            if (p.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) p.getParent();
                int pos = list.getFirstVisiblePosition() + list.indexOfChild(p);
                return list.performItemClick(p, pos, list.getItemIdAtPosition(pos)) || true;
            }
        }
        for (View p = v; p != null; p = p.getParent() instanceof View ? (View) p.getParent() : null) {
            if (p.hasOnClickListeners() || p.isClickable()) {
                return p.performClick() || true;
            }
        }
        return v.performClick() || true;
    }
}
