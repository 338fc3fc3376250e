/*
 * Builds each kind of main screen from a three-module config (Calendar 3, Directory 15 marked
 * protected, Bulletins 12) and checks module counts, module taps and switching between primary and
 * secondary UI. open sets ApplicationController.primaryUI, lets Utils.switchMainScreen produce the
 * intent for that UI, and builds the activity the intent names. The UI choices are static state on
 * ApplicationController, so config resets them before each test. The tests read started intents
 * from activity shadows rather than launching them.
 */
package com.talredex.Mirivex.UI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.talredex.Mirivex.ApplicationController.ApplicationController;
import com.talredex.Mirivex.Calendar.Activity.Calendar;
import com.talredex.Mirivex.Config.Parser.ConfigFeedParser;
import com.talredex.Mirivex.Directory.Activity.DirectoryLogin;
import com.talredex.Mirivex.UI.CoverFlow.CoverflowSlide.CoverflowSlideMainScreen;
import com.talredex.Mirivex.UI.CurveSlide.Curve.CurveUiMainScreen;
import com.talredex.Mirivex.UI.CurveSlide.CurveSlide.CurveSlideUiMainScreen;
import com.talredex.Mirivex.Utils.Utils;
import com.talredex.ui.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainScreensTest {

    @Before
    public void config() {
        new ConfigFeedParser().parse("{\"primaryUI\":\"curve\",\"secondaryUI\":\"coverflow\",\"modules\":["
                + "{\"id\":3,\"displayName\":\"Calendar\"},{\"id\":15,\"displayName\":\"Directory\",\"security\":\"protected\"},"
                + "{\"id\":12,\"displayName\":\"Bulletins\"}]}");
        ApplicationController.primaryUI = "curve";
        ApplicationController.secondaryUI = "coverflow";
        // Starts in the primary UI, so the list-mode icon leads to the secondary coverflow screen.
        ApplicationController.setInPrimaryUI(true);
    }

    private Activity open(String ui) {
        ApplicationController.primaryUI = ui;
        // The returned intent names the main screen class for the primaryUI just set.
        Intent intent = Utils.switchMainScreen(ApplicationController.getInstance(),
                ApplicationController.getContext(), true);
        Activity activity = Robolectric.buildActivity(
                (Class<Activity>) (Class<?>) classOf(intent), intent).setup().get();
        // Idles the main looper so posted layout and adapter work runs before the caller reads
        // views.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static Class<?> classOf(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            // Turns a missing class into a test failure instead of a checked exception that open
            // would have to declare.
            throw new AssertionError(e);
        }
    }

    @Test
    public void eachUiKindShowsTheConfigModules() {
        CurveUiMainScreen curve = (CurveUiMainScreen) open("curve");
        // One wheel entry for each config module.
        assertEquals(3, curve.wheelUi.getCount());
        // coverflow order puts the config's first module in the middle
        assertEquals("Calendar", ((TextView) curve.findViewById(R.id.curve_ui_curvename)).getText().toString());

        for (String ui : new String[]{"coverflow", "curveslide"}) {
            Activity slide = open(ui);
            // Both list UIs show their modules in the framework list view.
            ListView list = slide.findViewById(android.R.id.list);
            assertEquals(3, list.getAdapter().getCount());
        }
        // curveslide gets its own screen class, not the coverflow one.
        assertTrue(open("curveslide") instanceof CurveSlideUiMainScreen);
    }

    @Test
    public void tappingModulesOpensTheirScreensAndListIconTogglesUi() {
        CurveUiMainScreen curve = (CurveUiMainScreen) open("curve");
        // selected: Calendar -> its events screen opens, with the module's extras
        curve.wheelUi.performItemClick(null, curve.wheelUi.getSelectedItemPosition(), 0);
        Intent calendar = shadowOf(curve).getNextStartedActivity();
        assertEquals(Calendar.class.getName(), calendar.getComponent().getClassName());
        assertEquals(3, calendar.getIntExtra("ModuleID", 0));
        // Directory is protected: its login screen opens, with the module's extras
        curve.findViewById(R.id.curve_ui_rightarrowcurve).performClick();
        assertEquals("Directory", ((TextView) curve.findViewById(R.id.curve_ui_curvename)).getText().toString());
        curve.wheelUi.performItemClick(null, curve.wheelUi.getSelectedItemPosition(), 0);
        Intent login = shadowOf(curve).getNextStartedActivity();
        assertEquals(DirectoryLogin.class.getName(), login.getComponent().getClassName());
        assertEquals(15, login.getIntExtra("ModuleID", 0));

        // List mode starts the secondary UI, coverflow, and finishes the curve screen.
        curve.findViewById(R.id.curve_ui_listmodecurve).performClick();
        Intent secondary = shadowOf(curve).getNextStartedActivity();
        assertEquals(CoverflowSlideMainScreen.class.getName(), secondary.getComponent().getClassName());
        assertTrue(curve.isFinishing());
        Activity coverflow = Robolectric.buildActivity(CoverflowSlideMainScreen.class, secondary).setup().get();
        // The toggle's id comes from the app's R, not the com.talredex.ui.R imported here.
        coverflow.findViewById(com.talredex.Mirivex.R.id.ui_slide_toggle).performClick();
        assertEquals(CurveUiMainScreen.class.getName(),
                shadowOf(coverflow).getNextStartedActivity().getComponent().getClassName());
        // After the toggle, the app is back in the primary UI.
        assertTrue(ApplicationController.isInPrimaryUI());
    }
}
