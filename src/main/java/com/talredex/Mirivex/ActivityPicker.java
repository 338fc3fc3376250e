package com.talredex.Mirivex;

import android.content.Context;
import android.util.SparseArray;

import com.talredex.Mirivex.Admissions.Activity.AdmissionsLanding;
import com.talredex.Mirivex.Alumni.Activity.AlumniLanding;
import com.talredex.Mirivex.Bulletins.Activity.Bulletins;
import com.talredex.Mirivex.Bulletins.Activity.BulletinsLogin;
import com.talredex.Mirivex.Config.Model.Module;
import com.talredex.Mirivex.Directory.Activity.Directory;
import com.talredex.Mirivex.Directory.Activity.DirectoryLogin;
import com.talredex.Mirivex.Social.Linkedin.Activity.LinkedInLanding;
import com.talredex.Mirivex.Radio.Activity.RadioPlayer;
import com.talredex.Mirivex.tipline.TiplineLanding;
import com.talredex.Mirivex.XCampusMap.Activity.CampusMap;
import com.talredex.Mirivex.pkard.PkardWebViewActivity;
import com.talredex.Mirivex.XAthletics.Nuo.Activity.AthleticsLanding;

/**
 * Module id -> the screen that opens it, and the security mode of the module opened last.
 * A module whose config security is set opens its login screen first, when it has one.
 * Module ids: Athletics 2, Calendar 3, CampusMap 7, Bulletins 12, Directory 15, Alumni 20, Radio 21,
 * Admissions 22 (and the admissions-style landing 1591), LinkedIn 58 (others in CurveUiMainScreen.insertMenuIcon).
 */
public class ActivityPicker {

    /**
     * SparseArray.get gives null for an id without a screen.
     */
    private static final SparseArray<Class<?>> SCREENS = new SparseArray<>();
    private static final SparseArray<Class<?>> LOGIN_SCREENS = new SparseArray<>();

    /** Security mode of the current module: "group", "private", "protected", "privateblackboard". */
    private static String security;

    static {
        // Only Directory 15 and Bulletins 12 have a login screen.
        LOGIN_SCREENS.put(15, DirectoryLogin.class);
        SCREENS.put(58, LinkedInLanding.class);
        SCREENS.put(15, Directory.class);
        SCREENS.put(21, RadioPlayer.class);
        SCREENS.put(26, TiplineLanding.class);
        SCREENS.put(3, com.talredex.Mirivex.Calendar.Activity.Calendar.class);
        SCREENS.put(12, Bulletins.class);
        LOGIN_SCREENS.put(12, BulletinsLogin.class);
        SCREENS.put(20, AlumniLanding.class);
        SCREENS.put(22, AdmissionsLanding.class);
        // Two module ids open the same landing screen.
        SCREENS.put(1591, AdmissionsLanding.class);
        SCREENS.put(7, CampusMap.class);
        SCREENS.put(54, PkardWebViewActivity.class);
        SCREENS.put(2, AthleticsLanding.class);
    }

    /**
     * The screen for a module id, or null when the app has no screen for it. Given the module
     * itself, it also makes it the current module: a secured module then gets its login screen.
     */
    public static <T> Class<?> getModuleClass(Context context, int moduleId, T extra) {
        if (extra instanceof Module) {
            // security only changes when a Module is passed, so the is* checks report the last
            // module passed this way.
            security = ((Module) extra).getSecurity();
            // A module with security set but no login screen opens its normal screen.
            if (security != null && !security.isEmpty() && LOGIN_SCREENS.get(moduleId) != null)
                return LOGIN_SCREENS.get(moduleId);
        }
        return SCREENS.get(moduleId);
    }

    public static boolean isGroup() {
        // equalsIgnoreCase is false for a null security, so with no module yet every check is
        // false.
        return "group".equalsIgnoreCase(security);
    }

    public static boolean isPrivate() {
        return "private".equalsIgnoreCase(security);
    }

    public static boolean isProtected() {
        return "protected".equalsIgnoreCase(security);
    }

    public static boolean isIsPrivateBlackBoard() {
        return "privateblackboard".equalsIgnoreCase(security);
    }
}
