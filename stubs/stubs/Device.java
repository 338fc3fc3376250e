/*
 * Stand-in for a phone running the app: a Robolectric "device" driven from standard input.
 * Starts FeedServer (the stand-in feed server) on 127.0.0.1 at the port of the app's baseFeedUrl setting, with the
 * sample feeds of -Dfeeds (default ./feeds) and the users file -Dusers, starts the
 * manifest's MAIN/LAUNCHER activity, runs the main looper in step with real time until the app's background work settles,
 * follows started activities and services, and prints the screen (activity, views with text, icon label or id, what web views show,
 * the showing dialog; an intent for another app with the texts it hands on).
 * Commands, one per line from stdin (or the file -Dcommands):
 *   tap|longtap <text|id>[@n]   (a view, a list row (the list is scrolled to it), a showing popup's item, a link
 *                               (clickable span) of a text, or a link of a page a WebView shows)
 *   type <id> <text>
 *   enter <id>                  (the keyboard's action key on a text field)
 *   scroll <id>                 (to a list's end)
 *   allow|deny                  (answer the app's permission request)
 *   airplane on|off             (no network: the feed server is out of reach)
 *   notification                (opens the status bar and taps the latest notification)
 *   wait <seconds>              (the app runs on meanwhile)
 *   rotate                      (turns the phone between portrait and landscape)
 *   location <lat> <lng>        (the phone's network location provider reports a fix)
 *   back, shot <file.png>, quit
 * Intents for apps outside this one (dialer, mail, maps) are printed. The app's WebViews load this machine's pages as a
 * real WebView would: redirects and tapped links go to the app's WebViewClient; a page prints its text and links.
 * The status bar's notifications and what the speaker plays are printed with each screen; the player learns a stream's
 * length from its WAV header, fetched as the app's MediaPlayer would.
 * Play services (map, location settings) run as the shadows of stubs/stubs/PlayServices.java.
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
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.*;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.util.ReflectionHelpers;

import java.io.*;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.ThreadPoolExecutor;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {Device.Binding.class, SignInStandIns.ShadowLoginManager.class, SignInStandIns.ShadowGraphRequest.class,
        SignInStandIns.ShadowGoogleApiClientBuilder.class, SignInStandIns.ShadowGoogleSignInApi.class, Device.FocusedActivity.class,
        PlayServices.MapFragment.class, PlayServices.Map.class, PlayServices.Pin.class, PlayServices.Camera.class,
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
    private final Map<View, Page> pages = new WeakHashMap<>(); // what the app's WebViews show
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId, toasts;
    private Application ctx;
    private FeedServer server;
    private boolean airplane;
    private static Device device;
    private final Set<String> started = new HashSet<>();
    private final Map<ServiceConnection, Intent> bound = new HashMap<>();
    private final Map<String, IBinder> binders = new HashMap<>();
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Test
    public void run() throws Exception {
        if (System.getProperty("applog") != null) ShadowLog.stream = System.err;
        String feeds = System.getProperty("feeds", "feeds"), users = System.getProperty("users");
        server = new FeedServer(new File(feeds), users == null ? null : new File(users));
        ctx = RuntimeEnvironment.getApplication();
        device = this;
        ShadowMediaPlayer.setMediaInfoProvider(source -> audio(ReflectionHelpers.getField(source, "dataSource")));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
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
        } finally { if (!airplane) server.stop(); }
    }

    private void command(String line) throws IOException, InterruptedException {
        String[] w = line.split("\\s+", 3);
        String arg = line.contains(" ") ? line.substring(line.indexOf(' ') + 1).trim() : "";
        Dialog dialog = dialog();
        Activity top = stack.isEmpty() ? null : stack.getLast().ctl.get();
        // a showing dialog or popup is modal, as on a device
        View root = dialog != null ? dialog.getWindow().getDecorView() : popup() != null ? popup().getContentView()
                : top != null ? top.getWindow().getDecorView() : null;
        if (w[0].equals("tap")) {
            if (root == null || !tap(root, arg) && !tapLink(root, arg) && !tapSpan(root, arg)) System.out.println("no view \"" + arg + "\"" + (dialog != null ? " in the dialog" : ""));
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
        } else if (w[0].equals("airplane")) { // on: no network, the feed server is out of reach
            if (arg.equals("on") && !airplane) server.stop();
            if (!arg.equals("on") && airplane) server.start(android.net.Uri.parse(ctx.getString(com.talredex.Mirivex.R.string.baseFeedUrl)).getPort());
            airplane = arg.equals("on");
            System.out.println("airplane mode " + (airplane ? "on" : "off"));
        } else if (w[0].equals("back")) {
            if (dialog != null) dialog.onBackPressed();
            else if (top != null) top.onBackPressed();
        } else if (w[0].equals("notification")) { // opens the status bar and taps the latest notification
            List<Notification> shown = shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
            try { if (shown.isEmpty()) System.out.println("no notification"); else shown.get(shown.size() - 1).contentIntent.send(); }
            catch (PendingIntent.CanceledException e) { System.out.println("(notification's intent cancelled)"); }
        } else if (w[0].equals("wait") && arg.matches("\\d+(\\.\\d+)?")) { // the user waits; the app runs on
            for (long t = 0; t < Double.parseDouble(arg) * 1000; t += 50) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); follow();
                try { Thread.sleep(50); } catch (InterruptedException e) { Thread.currentThread().interrupt(); } // in step with real time
            }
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
        } else if ((w[0].equals("allow") || w[0].equals("deny")) && top != null) {
            answerPermissionRequest(top, w[0].equals("allow"));
        } else if (w[0].equals("rotate") && top != null) { // turns the phone between portrait and landscape
            rotate();
        } else if (w[0].equals("location") && w.length == 3) {
            fix(Double.parseDouble(w[1]), Double.parseDouble(w[2]));
        } else {
            System.out.println(top == null ? "no screen" : "commands: tap|longtap <text|id>[@n], type <id> <text>, enter <id>, scroll <id>, allow|deny, airplane on|off, notification, wait <seconds>, rotate, location <lat> <lng>, back, shot <file.png>, quit");
        }
    }

    /** Runs the main looper in step with real time until nothing is due, no AsyncTask or background looper works and no
     *  screen opens or closes for 0.6 s (3 s while a main-thread task is due within 3 s); at most 10 s. */
    private void settle() throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 10_000, quietSince = 0;
        while (System.currentTimeMillis() < end) {
            looper.idleFor(Duration.ofMillis(50));
            boolean changed = follow() | browse();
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
            System.out.println(name == null ? "(intent for outside the app: " + outside(intent) + ")" : "(activity not opened: " + name + ": " + e + ")");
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
            started.add(name);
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
        for (Notification n : shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
            System.out.println("notification \"" + n.extras.getCharSequence(Notification.EXTRA_TITLE) + "\" \"" + n.extras.getCharSequence(Notification.EXTRA_TEXT) + "\"");
        for (ShadowMediaPlayer p : players) {
            if (p.getState() == ShadowMediaPlayer.State.STARTED || p.getState() == ShadowMediaPlayer.State.PAUSED)
                System.out.printf("speaker: %s %s (%.1f of %.1f s)%n", p.getState() == ShadowMediaPlayer.State.STARTED ? "playing" : "paused",
                        ReflectionHelpers.getField(p.getDataSource(), "dataSource"), p.getCurrentPositionRaw() / 1000.0, p.getDurationRaw() / 1000.0);
        }
        System.out.println(stack.isEmpty() ? "== no activity (app closed)" : "== " + stack.getLast().ctl.get().getClass().getName());
        if (stack.isEmpty()) return;
        dump(stack.getLast().ctl.get().getWindow().getDecorView(), false);
        Dialog d = dialog();
        if (d != null) System.out.println("-- dialog " + d.getClass().getName());
        if (d != null) dump(d.getWindow().getDecorView(), false);
        ShadowActivity.PermissionsRequest asked = shadowOf(stack.getLast().ctl.get()).getLastRequestedPermission();
        if (asked != null && asked != answered) System.out.println("-- permission request " + String.join(", ", asked.requestedPermissions) + " (allow|deny)");
        if (popup() != null) System.out.println("-- popup");
        if (popup() != null) dump(popup().getContentView(), true);
    }

    /** Prints views with text, an icon label or an id; plain layout groups only inside an activity's content (not window/dialog frames). */
    private void dump(View v, boolean inContent) {
        if (v.getVisibility() != View.VISIBLE) return;
        String id = idName(v);
        boolean plainGroup = v instanceof ViewGroup && !(v instanceof AdapterView) && !v.isClickable();
        String label = v instanceof ImageView && v.getContentDescription() != null ? v.getContentDescription().toString() : null;
        if (v instanceof TextView || v instanceof android.webkit.WebView || label != null || id != null && (inContent || !plainGroup)) {
            System.out.println("  " + v.getClass().getSimpleName() + (id != null ? " id=" + id : "") + (label != null ? " [" + label + "]" : "")
                    + (v instanceof TextView ? " \"" + String.valueOf(((TextView) v).getText()).replace("\n", "\\n") + "\"" : "")
                    + (v instanceof TextView && ((TextView) v).getError() != null ? " error \"" + ((TextView) v).getError() + "\"" : "")
                    + (v instanceof Checkable && ((Checkable) v).isChecked() ? " (checked)" : "")
                    + (v instanceof android.webkit.WebView ? " " + page((android.webkit.WebView) v) : ""));
        }
        if (pages.containsKey(v)) System.out.println("    page \"" + pages.get(v).text + "\"" + (pages.get(v).links.isEmpty() ? "" : ", links " + pages.get(v).links.keySet()));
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
        if (arg.equals(idName(v)) || v instanceof TextView && arg.equals(String.valueOf(((TextView) v).getText()).trim())
                || v instanceof ImageView && arg.equals(String.valueOf(v.getContentDescription()))) found.add(v); // an icon by its label
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), arg, found);
    }

    /** Clicks the list row showing arg, else the view (or its nearest clickable parent) with that text or id. */
    private boolean tap(View root, String arg) {
        View v = find(root, arg);
        if (v == null) v = reveal(root, arg);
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

    /** A row of a list that is scrolled out of sight: the lists are scrolled, as a user would, until it shows. */
    private View reveal(View root, String arg) {
        List<View> lists = new ArrayList<>();
        scrollables(root, lists);
        for (View list : lists) {
            int count = list instanceof AbsListView ? ((AbsListView) list).getCount()
                    : ((RecyclerView) list).getAdapter() == null ? 0 : ((RecyclerView) list).getAdapter().getItemCount();
            for (int pos = 0; pos < count; pos++) {
                if (list instanceof AbsListView) ((AbsListView) list).setSelection(pos);
                else ((RecyclerView) list).scrollToPosition(pos);
                shadowOf(Looper.getMainLooper()).idle();
                View v = find(root, arg);
                if (v != null) return v;
            }
        }
        return null;
    }

    private static void scrollables(View v, List<View> found) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof AbsListView || v instanceof RecyclerView) found.add(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) scrollables(((ViewGroup) v).getChildAt(i), found);
    }

    /** Long-presses the list row showing arg, else the view (or its nearest long-clickable parent) with that text or id. */
    private boolean longTap(View root, String arg) {
        View v = find(root, arg);
        if (v == null) v = reveal(root, arg);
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

    /** Turns the phone: the screen's configuration switches between portrait and landscape, and the top screen is made anew. */
    private void rotate() {
        boolean land = ctx.getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE;
        RuntimeEnvironment.setQualifiers(land ? "+port" : "+land");
        stack.getLast().ctl.configurationChange(new android.content.res.Configuration(ctx.getResources().getConfiguration())).visible();
    }

    /** A page a WebView shows, as the device loaded it: its text and its links (text -> url). */
    public static class Page {
        public final String url;
        public String text = "";
        public final Map<String, String> links = new LinkedHashMap<>();
        Page(String url) { this.url = url; }
    }

    /** Loads the URLs the top screen's WebViews were given since the last look; true if one was loaded. */
    private boolean browse() {
        List<View> views = new ArrayList<>();
        if (!stack.isEmpty()) webViews(stack.getLast().ctl.get().getWindow().getDecorView(), views);
        boolean loaded = false;
        for (View v : views) {
            String url = shadowOf((android.webkit.WebView) v).getLastLoadedUrl();
            if (url == null || pages.containsKey(v) && url.equals(pages.get(v).url)) continue;
            pages.put(v, new Page(url)); // a failed load is not tried again
            try { pages.put(v, load((android.webkit.WebView) v, url)); } catch (IOException e) { pages.get(v).text = "(page not loaded: " + e + ")"; }
            loaded = true;
        }
        return loaded;
    }

    private static void webViews(View v, List<View> found) {
        if (v instanceof android.webkit.WebView) found.add(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) webViews(((ViewGroup) v).getChildAt(i), found);
    }

    /** A tap on a link of a page a WebView shows: the navigation goes to the app's WebViewClient, else the view loads it. */
    private boolean tapLink(View root, String text) {
        List<View> views = new ArrayList<>();
        webViews(root, views);
        for (View v : views) {
            String url = pages.containsKey(v) ? pages.get(v).links.get(text) : null;
            if (url != null && !offer((android.webkit.WebView) v, url, false)) ((android.webkit.WebView) v).loadUrl(url);
            if (url != null) return true;
        }
        return false;
    }

    /** Loads url as a WebView does: a server redirect is offered to the app's WebViewClient (and followed if the client
     *  leaves it); a page is read for its text and links. Only this machine's http pages load. */
    public static Page load(android.webkit.WebView v, String url) throws IOException {
        Page page = new Page(url); // under the URL given, whatever it redirects to
        for (int hops = 0; hops < 5; hops++) {
            if (!url.startsWith("http://127.0.0.1")) { page.text = "(not on this machine)"; return page; }
            java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
            c.setInstanceFollowRedirects(false);
            int status = c.getResponseCode();
            if (status / 100 == 3) {
                url = java.net.URI.create(url).resolve(c.getHeaderField("Location")).toString();
                if (offer(v, url, true)) return page;
                continue;
            }
            InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
            String html = in == null ? "" : new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("<a href=\"([^\"]*)\">([^<]*)</a>").matcher(html);
            while (m.find()) page.links.put(m.group(2), java.net.URI.create(url).resolve(m.group(1)).toString());
            page.text = html.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
            return page;
        }
        throw new IOException("too many redirects");
    }

    /** Offers a navigation to the WebView's WebViewClient, as a WebView does for links and redirects; true if it took it. */
    public static boolean offer(android.webkit.WebView v, String url, boolean redirect) {
        android.webkit.WebViewClient client = shadowOf(v).getWebViewClient();
        return client != null && client.shouldOverrideUrlLoading(v, new android.webkit.WebResourceRequest() {
            public android.net.Uri getUrl() { return android.net.Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return redirect; }
            public boolean hasGesture() { return !redirect; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        });
    }

    private ShadowActivity.PermissionsRequest answered;

    /** The system's permission dialog: grants (or not) what the screen asked for last and tells the screen. */
    private void answerPermissionRequest(Activity top, boolean allow) {
        ShadowActivity.PermissionsRequest asked = shadowOf(top).getLastRequestedPermission();
        if (asked == null || asked == answered) { System.out.println("no permission request"); return; }
        answered = asked;
        if (allow) shadowOf(ctx).grantPermissions(asked.requestedPermissions);
        int[] results = new int[asked.requestedPermissions.length];
        Arrays.fill(results, allow ? android.content.pm.PackageManager.PERMISSION_GRANTED : android.content.pm.PackageManager.PERMISSION_DENIED);
        top.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
    }

    /** What the phone's player learns of a stream: the length of a WAV file from its header; null (setDataSource
     *  refuses it) for anything it can't fetch or play. */
    private static ShadowMediaPlayer.MediaInfo audio(String url) {
        try (InputStream in = new URL(url).openStream()) {
            ByteBuffer wav = ByteBuffer.wrap(in.readNBytes(44)).order(ByteOrder.LITTLE_ENDIAN);
            if (wav.limit() < 44 || wav.getInt(0) != 0x46464952) return null; // "RIFF"
            return new ShadowMediaPlayer.MediaInfo((int) (wav.getInt(40) * 1000L / wav.getInt(28)), 200);
        } catch (IOException e) { return null; }
    }

    /** Binds a client as a phone does: the running service (which started services share) or a new one; onBind once,
     *  the binder handed over on the main thread. */
    private boolean bind(Intent intent, ServiceConnection connection) {
        try {
            String name = serviceName(intent);
            ServiceController<? extends Service> sc = services.get(name);
            if (sc == null || shadowOf(sc.get()).isStoppedBySelf() && !binders.containsKey(name)) {
                services.put(name, sc = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create());
                started.remove(name);
            }
            Service service = sc.get();
            IBinder binder = binders.computeIfAbsent(name, n -> service.onBind(intent));
            bound.put(connection, intent);
            new Handler(Looper.getMainLooper()).post(() -> { if (bound.containsKey(connection)) connection.onServiceConnected(new ComponentName(ctx, name), binder); });
            return true;
        } catch (Exception e) { System.out.println("(service not bound: " + intent + ": " + e + ")"); return false; }
    }

    /** The last client gone: onUnbind, and a service that isn't started, or stopped itself, is destroyed. */
    private void unbind(ServiceConnection connection) {
        Intent intent = bound.remove(connection);
        String name = intent == null ? null : serviceName(intent);
        if (name == null || bound.values().stream().anyMatch(i -> serviceName(i).equals(name))) return;
        binders.remove(name);
        ServiceController<? extends Service> sc = services.get(name);
        sc.get().onUnbind(intent);
        if (!started.contains(name) || shadowOf(sc.get()).isStoppedBySelf()) { sc.destroy(); services.remove(name); started.remove(name); }
    }

    private String serviceName(Intent intent) {
        return intent.getComponent() != null ? intent.getComponent().getClassName() : ctx.getPackageManager().resolveService(intent, 0).serviceInfo.name;
    }

    /** The phone's service binding for the app's contexts (the host alone hands a client no real service). */
    @Implements(className = ShadowContextImpl.CLASS_NAME)
    public static class Binding extends ShadowContextImpl {
        @Implementation
        protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
            return device.bind(intent, connection);
        }

        @Implementation
        protected void unbindService(ServiceConnection connection) {
            device.unbind(connection);
        }
    }

    /** What a web view shows: the HTML it was given, else the address it loaded. */
    private static String page(android.webkit.WebView web) {
        ShadowWebView.LoadDataWithBaseURL data = shadowOf(web).getLastLoadDataWithBaseURL();
        return data != null ? "\"" + data.data.replace("\n", "\\n") + "\"" : "url=" + web.getUrl();
    }

    /** An intent for another app: action, data, package, and the texts it hands on (a chooser's inner intent). */
    private static String outside(Intent intent) {
        Intent inner = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        Intent i = inner != null ? inner : intent;
        StringBuilder s = new StringBuilder(i.getAction() + (i.getDataString() != null ? " " + i.getDataString() : "")
                + (i.getPackage() != null ? " package " + i.getPackage() : ""));
        for (String k : i.getExtras() == null ? Collections.<String>emptySet() : i.getExtras().keySet()) {
            Object v = i.getExtras().get(k);
            s.append("\n  ").append(k).append(": ").append((v instanceof String[] ? String.join(", ", (String[]) v) : String.valueOf(v)).replace("\n", "\\n"));
        }
        return s.toString();
    }

    /** The showing popup window of the app, if any. */
    private PopupWindow popup() {
        PopupWindow p = shadowOf(ctx).getLatestPopupWindow();
        return p != null && p.isShowing() ? p : null;
    }

    /** Taps the link (a clickable span of a text) whose words are arg, any case. */
    private boolean tapSpan(View v, String arg) {
        if (v.getVisibility() != View.VISIBLE) return false;
        if (v instanceof TextView && ((TextView) v).getText() instanceof android.text.Spanned) {
            android.text.Spanned text = (android.text.Spanned) ((TextView) v).getText();
            for (android.text.style.ClickableSpan span : text.getSpans(0, text.length(), android.text.style.ClickableSpan.class)) {
                if (text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString().equalsIgnoreCase(arg)) { span.onClick(v); return true; }
            }
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) if (tapSpan(((ViewGroup) v).getChildAt(i), arg)) return true;
        return false;
    }

    /** An activity's focused view is its window's, as on a phone (Robolectric's own answers only a set value). */
    @org.robolectric.annotation.Implements(Activity.class)
    public static class FocusedActivity extends ShadowActivity {
        @org.robolectric.annotation.RealObject private Activity activity;

        @org.robolectric.annotation.Implementation
        protected View getCurrentFocus() { return activity.getWindow() == null ? null : activity.getWindow().getCurrentFocus(); }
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
