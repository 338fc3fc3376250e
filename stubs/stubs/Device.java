/*
 * Stand-in for a phone running the app: a Robolectric "device" driven from standard input.
 * Starts FeedServer (the stand-in feed server) on 127.0.0.1 at the port of the app's baseFeedUrl setting, with the
 * sample feeds of -Dfeeds (default ./feeds) and the users file -Dusers, starts the
 * manifest's MAIN/LAUNCHER activity, runs the main looper in step with real time until the app's background work settles,
 * follows started activities and services, and prints the screen (activity, views with text or id, the showing dialog).
 * Commands, one per line from stdin (or the file -Dcommands): tap|longtap <text|id>[@n], type <id> <text>, enter <id>
 * (the keyboard's action key), scroll <id> (to a list's end), back, shot <file.png>, allow|deny (the app's permission
 * request), location <lat> <lng> (a location fix), quit. Play services (map, location settings) are PlayServices' shadows.
 * JDK 17 needs --add-opens java.base/java.io=ALL-UNNAMED for native graphics (.mvn/jvm.config gives it to exec:java).
 * -Dapplog=1 prints the app's Log output to stderr. Not a test (surefire skips it): stubs.RunApp runs it.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.content.pm.ResolveInfo;
import android.graphics.*;
import android.os.*;
import android.view.*;
import android.view.inputmethod.EditorInfo;
import android.widget.*;
import androidx.recyclerview.widget.RecyclerView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.*;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.*;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.*;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.ThreadPoolExecutor;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {PlayServices.MapFragment.class, PlayServices.Map.class, PlayServices.Pin.class, PlayServices.Camera.class,
        PlayServices.CameraFactory.class, PlayServices.Icons.class, PlayServices.Location.class})
public class Device {
    /** One activity on the back stack; requestCode >= 0 when started for a result. */
    private static class Screen {
        final Intent intent;
        final int requestCode;
        ActivityController<? extends Activity> ctl;
        boolean stopped;
        Screen(Intent intent, int requestCode) { this.intent = intent; this.requestCode = requestCode; }
    }

    private final LinkedList<Screen> stack = new LinkedList<>(); // last = top
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId, toasts;
    private Application ctx;

    @Test
    public void run() throws Exception {
        if (System.getProperty("applog") != null) ShadowLog.stream = System.err;
        String feeds = System.getProperty("feeds", "feeds"), users = System.getProperty("users");
        FeedServer server = new FeedServer(new File(feeds), users == null ? null : new File(users));
        ctx = RuntimeEnvironment.getApplication();
        server.start(android.net.Uri.parse(ctx.getString(com.talredex.Mirivex.R.string.baseFeedUrl)).getPort());
        System.out.println("feed server " + server.url() + " (folder " + feeds + ")");
        try {
            open(ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName()), -1);
            settle(); print();
            String file = System.getProperty("commands");
            BufferedReader in = new BufferedReader(file != null ? new FileReader(file) : new InputStreamReader(System.in));
            // ends on quit, end of input, or when the app killed its process
            for (String line; !ShadowProcess.wasKilled(android.os.Process.myPid()) && (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
                if (line.trim().isEmpty()) continue;
                System.out.println("> " + line.trim());
                command(line.trim());
                settle(); print();
            }
        } finally { server.stop(); }
    }

    private void command(String line) throws IOException {
        String[] w = line.split("\\s+", 3);
        String arg = line.contains(" ") ? line.substring(line.indexOf(' ') + 1).trim() : "";
        Dialog dialog = dialog();
        Activity top = stack.isEmpty() ? null : stack.getLast().ctl.get();
        // a showing dialog is modal, as on a device; a popup window takes the taps while it shows
        View root = popup() != null ? popup() : dialog != null ? dialog.getWindow().getDecorView() : top != null ? top.getWindow().getDecorView() : null;
        if (w[0].equals("tap")) {
            if (root == null || !tap(root, arg)) System.out.println("no view \"" + arg + "\"" + (dialog != null ? " in the dialog" : ""));
        } else if (w[0].equals("longtap")) {
            if (root == null || !longTap(root, arg)) System.out.println("no view \"" + arg + "\"");
        } else if (w[0].equals("enter")) { // the keyboard's action key on a text field
            View v = root == null ? null : find(root, arg);
            if (v instanceof TextView) ((TextView) v).onEditorAction(((TextView) v).getImeActionId() != 0
                    ? ((TextView) v).getImeActionId() : ((TextView) v).getImeOptions() & EditorInfo.IME_MASK_ACTION);
            else System.out.println("no text field id=" + arg);
        } else if (w[0].equals("scroll")) { // to the end of a list or scroll view
            View v = root == null ? null : find(root, arg);
            if (v instanceof AbsListView) ((AbsListView) v).setSelection(((AbsListView) v).getCount() - 1);
            else if (v instanceof RecyclerView && ((RecyclerView) v).getAdapter() != null)
                ((RecyclerView) v).scrollToPosition(((RecyclerView) v).getAdapter().getItemCount() - 1);
            else if (v instanceof ScrollView) ((ScrollView) v).fullScroll(View.FOCUS_DOWN);
            else System.out.println("no list id=" + arg);
        } else if (w[0].equals("type") && w.length == 3) {
            View v = root == null ? null : find(root, w[1]);
            if (v instanceof TextView) ((TextView) v).setText(w[2]);
            else System.out.println("no text field id=" + w[1]);
        } else if (w[0].equals("back")) {
            if (dialog != null) dialog.onBackPressed();
            else if (top != null) top.onBackPressed();
        } else if (w[0].equals("shot") && top != null) {
            View d = top.getWindow().getDecorView();
            Bitmap b = Bitmap.createBitmap(Math.max(1, d.getWidth()), Math.max(1, d.getHeight()), Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(b); d.draw(c);
            if (dialog != null) {
                View dd = dialog.getWindow().getDecorView();
                c.drawColor(0x99000000); // the dim behind a dialog
                c.translate((d.getWidth() - dd.getWidth()) / 2f, (d.getHeight() - dd.getHeight()) / 2f);
                dd.draw(c);
            }
            try (FileOutputStream out = new FileOutputStream(arg)) { b.compress(Bitmap.CompressFormat.PNG, 100, out); }
            System.out.println("saved " + arg + " (" + b.getWidth() + "x" + b.getHeight() + ")");
        } else if ((w[0].equals("allow") || w[0].equals("deny")) && top != null && permissionRequest(top) != null) {
            answer(top, w[0].equals("allow"));
        } else if (w[0].equals("location") && w.length == 3) {
            fix(Double.parseDouble(w[1]), Double.parseDouble(w[2]));
        } else {
            System.out.println(top == null ? "no screen" : "commands: tap|longtap <text|id>[@n], type <id> <text>, enter <id>, scroll <id>, back, shot <file.png>, allow|deny, location <lat> <lng>, quit");
        }
    }

    /** Runs the main looper in step with real time until nothing is due, no AsyncTask or background looper works and no
     *  screen opens or closes for 0.6 s (3 s while a main-thread task is due within 3 s); at most 10 s. */
    private void settle() throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 10_000, quietSince = 0;
        while (System.currentTimeMillis() < end) {
            looper.idleFor(Duration.ofMillis(50));
            boolean changed = follow();
            Duration next = looper.getNextScheduledTaskTime();
            long wait = !next.isZero() && next.toMillis() - SystemClock.uptimeMillis() < 3000 ? 3000 : 600;
            if (changed || !looper.isIdle() || busy()) quietSince = 0;
            else if (quietSince == 0) quietSince = System.currentTimeMillis();
            else if (System.currentTimeMillis() - quietSince >= wait) return;
            Thread.sleep(50);
        }
    }

    /** True while an AsyncTask or a background Looper (e.g. an IntentService's) has work. */
    private boolean busy() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        boolean busy = pool.getActiveCount() > 0 || !pool.getQueue().isEmpty();
        for (Looper l : ShadowLooper.getAllLoopers()) busy |= l != Looper.getMainLooper() && !shadowOf(l).isIdle();
        return busy;
    }

    /** Starts the app's started services, opens started activities on top, drops finished ones; true if screens changed. */
    private boolean follow() {
        List<IntentForResult> started = new ArrayList<>();
        for (IntentForResult i; (i = shadowOf(ctx).getNextStartedActivityForResult()) != null; ) started.add(0, i); // latest first
        shadowOf(ctx).clearNextStartedActivities();
        for (Intent i; (i = shadowOf(ctx).getNextStartedService()) != null; ) startService(i);
        for (IntentForResult i : started) open(i.intent, i.requestCode);
        boolean changed = !started.isEmpty();
        for (int k = stack.size() - 1; k >= 0; k--) {
            Screen s = stack.get(k);
            if (!s.ctl.get().isFinishing()) continue;
            if (!s.stopped) s.ctl.pause().stop();
            s.ctl.destroy();
            stack.remove(k);
            changed = true;
            if (k > 0 && k == stack.size()) { // the top one finished: back to the one below
                Screen below = stack.get(k - 1);
                below.ctl.restart();
                below.stopped = false;
                ShadowActivity f = shadowOf(s.ctl.get());
                if (s.requestCode >= 0) shadowOf(below.ctl.get()).receiveResult(s.intent, f.getResultCode(), f.getResultIntent());
                below.ctl.resume();
            }
        }
        return changed;
    }

    private void open(Intent intent, int requestCode) {
        ResolveInfo r = intent.getComponent() == null ? ctx.getPackageManager().resolveActivity(intent, 0) : null;
        String name = r != null ? r.activityInfo.name : intent.getComponent() != null ? intent.getComponent().getClassName() : null;
        Class<? extends Activity> cls;
        try { cls = Class.forName(name).asSubclass(Activity.class); } catch (Exception e) { // only the app's own activities open
            System.out.println(name == null ? "(intent for outside the app: " + intent + ")" : "(activity not opened: " + name + ": " + e + ")");
            return; }
        if (!stack.isEmpty() && !stack.getLast().stopped) { stack.getLast().ctl.pause().stop(); stack.getLast().stopped = true; }
        stack.add(new Screen(intent, requestCode));
        stack.getLast().ctl = Robolectric.buildActivity(cls, intent).setup();
    }

    /** Runs a started service of the app: one instance per class, made anew after it stopped itself. */
    private void startService(Intent intent) {
        try {
            String name = intent.getComponent() != null ? intent.getComponent().getClassName()
                    : ctx.getPackageManager().resolveService(intent, 0).serviceInfo.name;
            ServiceController<? extends Service> sc = services.get(name);
            if (sc == null || shadowOf(sc.get()).isStoppedBySelf()) {
                services.put(name, sc = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create()); }
            sc.withIntent(intent).startCommand(0, ++startId);
        } catch (Exception e) { System.out.println("(service not started: " + intent + ": " + e + ")"); }
    }

    private Dialog dialog() {
        return ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).reduce((a, b) -> b).orElse(null); // latest
    }

    private void print() {
        if (ShadowToast.shownToastCount() > toasts) System.out.println("toast \"" + ShadowToast.getTextOfLatestToast() + "\"");
        toasts = ShadowToast.shownToastCount();
        if (ShadowProcess.wasKilled(android.os.Process.myPid())) System.out.println("(app process killed: the device ends)");
        System.out.println(stack.isEmpty() ? "== no activity (app closed)" : "== " + stack.getLast().ctl.get().getClass().getName());
        if (stack.isEmpty()) return;
        dump(stack.getLast().ctl.get().getWindow().getDecorView(), false);
        Dialog d = dialog();
        if (d != null) System.out.println("-- dialog " + d.getClass().getName());
        if (d != null) dump(d.getWindow().getDecorView(), false);
        if (popup() != null) System.out.println("-- popup");
        if (popup() != null) dump(popup(), false);
        ShadowActivity.PermissionsRequest r = permissionRequest(stack.getLast().ctl.get());
        if (r != null) System.out.println("-- permission request " + String.join(", ", r.requestedPermissions) + " (allow or deny)");
    }

    /** Prints views with text or an id; plain layout groups only inside an activity's content (not window/dialog frames). */
    private void dump(View v, boolean inContent) {
        if (v.getVisibility() != View.VISIBLE) return;
        String id = idName(v);
        boolean plainGroup = v instanceof ViewGroup && !(v instanceof AdapterView) && !v.isClickable();
        if (v instanceof TextView || id != null && (inContent || !plainGroup)) {
            System.out.println("  " + v.getClass().getSimpleName() + (id != null ? " id=" + id : "")
                    + (v instanceof TextView ? " \"" + String.valueOf(((TextView) v).getText()).replace("\n", "\\n") + "\"" : ""));
        }
        boolean content = inContent || v.getId() == android.R.id.content && v.getContext() instanceof Activity;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), content);
    }

    private String idName(View v) { // generated ids (no package byte) have no name
        try { return v.getId() == View.NO_ID || (v.getId() >>> 24) == 0 ? null : v.getResources().getResourceEntryName(v.getId()); }
        catch (RuntimeException e) { return null; }
    }

    /** The visible view whose id entry name or (trimmed) text is arg; "arg@n" picks the n-th such view (from 1). */
    private View find(View root, String arg) {
        boolean at = arg.matches(".+@\\d+");
        List<View> found = new ArrayList<>();
        collect(root, at ? arg.substring(0, arg.lastIndexOf('@')) : arg, found);
        int n = at ? Integer.parseInt(arg.substring(arg.lastIndexOf('@') + 1)) : 1;
        return n > 0 && found.size() >= n ? found.get(n - 1) : null;
    }

    private void collect(View v, String arg, List<View> found) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (arg.equals(idName(v)) || v instanceof TextView && arg.equals(String.valueOf(((TextView) v).getText()).trim())) found.add(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), arg, found);
    }

    /** Clicks the list row showing arg, else the view (or its nearest clickable parent) with that text or id. */
    private boolean tap(View root, String arg) {
        View v = find(root, arg);
        if (v == null) return false;
        for (View p = v; p.getParent() instanceof View; p = (View) p.getParent()) {
            if (!(p.getParent() instanceof AdapterView)) continue;
            AdapterView<?> list = (AdapterView<?>) p.getParent();
            int pos = list.getFirstVisiblePosition() + list.indexOfChild(p);
            return list.performItemClick(p, pos, list.getItemIdAtPosition(pos)) || true;
        }
        for (View p = v; p.getParent() instanceof View; p = (View) p.getParent()) {
            if (p.getParent() instanceof RecyclerView) { touch((View) p.getParent(), p, 0); return true; }
        }
        View p = v;
        while (!p.hasOnClickListeners() && !p.isClickable() && p.getParent() instanceof View) p = (View) p.getParent();
        (p.hasOnClickListeners() || p.isClickable() ? p : v).performClick();
        return true;
    }

    /** A finger on the row of a RecyclerView, as the list's touch listeners see it: down, held for holdMs, up. */
    private void touch(View list, View row, long holdMs) {
        long t = SystemClock.uptimeMillis();
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        if (holdMs > 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMs));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + Math.max(holdMs, 50), MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Long-presses the list row showing arg, else the view (or its nearest long-clickable parent) with that text or id. */
    private boolean longTap(View root, String arg) {
        View v = find(root, arg);
        if (v == null) return false;
        for (View p = v; p.getParent() instanceof View; p = (View) p.getParent()) {
            if (p.getParent() instanceof RecyclerView) { touch((View) p.getParent(), p, ViewConfiguration.getLongPressTimeout() + 100); return true; }
            if (!(p.getParent() instanceof AdapterView) || ((AdapterView<?>) p.getParent()).getOnItemLongClickListener() == null) continue;
            AdapterView<?> list = (AdapterView<?>) p.getParent();
            int pos = list.getFirstVisiblePosition() + list.indexOfChild(p);
            return list.getOnItemLongClickListener().onItemLongClick(list, p, pos, list.getItemIdAtPosition(pos)) || true;
        }
        View p = v;
        while (!p.isLongClickable() && p.getParent() instanceof View) p = (View) p.getParent();
        (p.isLongClickable() ? p : v).performLongClick();
        return true;
    }

    /** The latest popup window's content, while it shows. */
    private View popup() {
        PopupWindow p = shadowOf(ctx).getLatestPopupWindow();
        return p != null && p.isShowing() ? p.getContentView() : null;
    }

    private final Set<ShadowActivity.PermissionsRequest> answered = new HashSet<>();

    /** The system's dialog for the activity's latest permission request, until it is answered. */
    private ShadowActivity.PermissionsRequest permissionRequest(Activity activity) {
        ShadowActivity.PermissionsRequest r = shadowOf(activity).getLastRequestedPermission();
        return r == null || answered.contains(r) ? null : r;
    }

    private void answer(Activity activity, boolean allow) {
        ShadowActivity.PermissionsRequest r = permissionRequest(activity);
        answered.add(r);
        if (allow) shadowOf(ctx).grantPermissions(r.requestedPermissions);
        int[] results = new int[r.requestedPermissions.length];
        Arrays.fill(results, allow ? android.content.pm.PackageManager.PERMISSION_GRANTED : android.content.pm.PackageManager.PERMISSION_DENIED);
        activity.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, results);
    }

    /** The phone's network location provider reports a fix at lat,lng to the app's listeners. */
    private void fix(double lat, double lng) {
        android.location.Location l = new android.location.Location(android.location.LocationManager.NETWORK_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setTime(System.currentTimeMillis());
        shadowOf((android.location.LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
    }
}
