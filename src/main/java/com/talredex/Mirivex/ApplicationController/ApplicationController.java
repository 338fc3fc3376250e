package com.talredex.Mirivex.ApplicationController;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.accessibility.AccessibilityManager;

import com.talredex.Mirivex.R;
import com.talredex.Mirivex.UI.BottomBar;

import java.io.File;

/**
 * The application: holds the app-wide state that the launcher reads from the config feed and
 * that the screens share (screen metrics, cache folder, chosen UI).
 */
public class ApplicationController extends Application {

    private static ApplicationController instance;

    /** Folder the resource images are unzipped to; external storage once that is granted. */
    public static String ImageCacheDir;
    public static float density;
    public static int densityDpi;
    public static int screenWidth;
    public static int screenHeight;
    /** Density bucket sent to the config feed (ldpi .. xxxhdpi). */
    public static String resolution;
    public static boolean isXXHighResolution;
    public static boolean isXHighResolution;
    public static boolean isHighResolution;
    public static boolean isLowResolution;
    public static boolean isThemesEnabled;
    public static boolean isDistrictApp;
    /** District app whose events are filtered by the schools the user chose. */
    public static boolean isEventDistrict;
    /** True once the user has chosen schools (SchoolCategoryListActivity). */
    public static boolean isSchoolsSaved;
    /** The whole directory is loaded at once, without a search. */
    public static boolean isDirectoryVisible;
    /** A spoken-feedback service was on when the app started. */
    public static boolean isAccessible;
    public static boolean isGroupFlagOn;
    public static String gaAccountId;
    public static String primaryUI;
    public static String secondaryUI;
    public static String groupAppType;
    public static int rateDialogStatus;
    /** Set once the signed-in group chat user's push registration ran (MirivexFCMInstanceIDService). */
    public static boolean isPushCheckDone;

    /** Told of each screen's bottom bar as the screen comes up; none is set in this build. */
    public static BottomBar.BottomBarListener customListener;

    private static boolean inPrimaryUI = true;
    private static boolean inSlideUI;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        ImageCacheDir = new File(getFilesDir(), "images").getAbsolutePath();
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        density = metrics.density;
        densityDpi = metrics.densityDpi;
        isAccessible = isAccessibilityEnabled();
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        isXXHighResolution = metrics.densityDpi >= DisplayMetrics.DENSITY_XXHIGH;
        if (metrics.densityDpi >= DisplayMetrics.DENSITY_XXXHIGH) {
            resolution = "xxxhdpi";
        } else if (isXXHighResolution) {
            resolution = "xxhdpi";
        } else if (metrics.densityDpi >= DisplayMetrics.DENSITY_XHIGH) {
            resolution = "xhdpi";
            isXHighResolution = true;
        } else if (metrics.densityDpi >= DisplayMetrics.DENSITY_HIGH) {
            resolution = "hdpi";
            isHighResolution = true;
        } else if (metrics.densityDpi >= DisplayMetrics.DENSITY_MEDIUM) {
            resolution = "mdpi";
        } else {
            resolution = "ldpi";
            isLowResolution = true;
        }
    }

    public static Context getContext() {
        return instance.getApplicationContext();
    }

    public static ApplicationController getInstance() {
        return instance;
    }

    public static SharedPreferences getPrefs() {
        return instance.getSharedPreferences("u360prefs", Context.MODE_PRIVATE);
    }

    /** Screen-view tracking: there is no analytics service in this build, so it is logged. */
    public static void sendTrackerAppScreen(Activity activity, String screenName) {
        Log.i("Tracker", (gaAccountId == null ? "" : gaAccountId + " ") + "screen " + screenName);
    }

    /** Event tracking: logged, as the screen views are. */
    public static void sendTrackerEvent(String category, String action, String label, long value) {
        Log.i("Tracker", (gaAccountId == null ? "" : gaAccountId + " ") + "event " + category + " / " + action + " / " + label + " / " + value);
    }

    /** The UI the user is in is remembered for the next launch. */
    public static void setInPrimaryUI(boolean primary) {
        inPrimaryUI = primary;
        getPrefs().edit().putBoolean("isPrimaryUI", primary).apply();
    }

    public static boolean isInPrimaryUI() {
        return inPrimaryUI;
    }

    public static void setInSlideUI(boolean slideUI) {
        inSlideUI = slideUI;
    }

    /** The bottom bar layout of a UI kind: the curve UI has the wheel bar. */
    public static int getBottomBarLayout(String uiChoice) {
        return "curve".equalsIgnoreCase(uiChoice) ? R.layout.ui_bottombar_wheel : R.layout.ui_bottombar;
    }

    /** True when a spoken-feedback service (touch exploration) is on. */
    public static boolean isAccessibilityEnabled() {
        AccessibilityManager manager = (AccessibilityManager) getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
        return manager != null && manager.isEnabled() && manager.isTouchExplorationEnabled();
    }

    /** The screen that opens the sub-module of this code; an app build that replaces one overrides this. */
    public Class getCustomClasses(String codeIdentifier, Class defaultClass) {
        return defaultClass;
    }
}
