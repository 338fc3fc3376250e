package com.talredex.Mirivex.UI;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.mirivex.groupchat.mvp.DataManager;
import com.mirivex.groupchat.ui.activities.group.GroupListActivity;
import com.mirivex.groupchat.ui.activities.group.GroupWelcome;
import com.talredex.Mirivex.ApplicationController.ApplicationController;
import com.talredex.Mirivex.R;
import com.talredex.Mirivex.Utils.Utils;

/**
 * Bar at the bottom of every screen: the main-app icon goes back to the main screen, the chat icon
 * (shown when the config turns group chat on) opens the group chat.
 */
public class BottomBar extends RelativeLayout {

    /** App-wide listener that each screen hands its bar and itself to (ApplicationController.customListener). */
    public interface BottomBarListener {
        void setBB(BottomBar bottomBar);

        void setContext(Activity activity);
    }

    private final Activity activity;
    private final boolean isMainScreen;
    private final int layout;
    /**
     * Null until setupBottomBarResources() inflates the layout.
     */
    private View chantIcon;

    /** The bar of a framed screen, in the layout of the UI the app is in. */
    public BottomBar(Activity activity) {
        super(activity);
        this.activity = activity;
        this.isMainScreen = false;
        // A framed screen takes the bar layout for the UI the user has currently chosen.
        this.layout = ApplicationController.getBottomBarLayout(Utils.getUIChoice(activity));
    }

    /** The bar of a main screen; isWheel picks the wheel layout. */
    public BottomBar(Activity activity, boolean isMainScreen, boolean isWheel) {
        super(activity);
        this.activity = activity;
        this.isMainScreen = isMainScreen;
        this.layout = isWheel ? R.layout.ui_bottombar_wheel : R.layout.ui_bottombar;
    }

    public void setupBottomBarResources() {
        // Clears first, so calling this again replaces the bar instead of stacking a second copy
        // of the layout.
        removeAllViews();
        LayoutInflater.from(activity).inflate(layout, this, true);
        findViewById(R.id.bottombar_mainapp_icon).setOnClickListener(v -> {
            // A main screen is already where this icon leads, so the tap does nothing there.
            if (isMainScreen)
                return;
            Intent main = Utils.switchMainScreen(ApplicationController.getInstance(), activity,
                    ApplicationController.isInPrimaryUI());
            // CLEAR_TOP with SINGLE_TOP reuses a main screen already in the task and drops the
            // screens above it; this one is then finished.
            main.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            activity.startActivity(main);
            activity.finish();
        });
        chantIcon = findViewById(R.id.bottombar_chant_icon);
        // With no stored "key_uid" (null or empty) the user gets the welcome screen, otherwise the
        // group list.
        chantIcon.setOnClickListener(v -> activity.startActivity(new Intent(activity,
                TextUtils.isEmpty(DataManager.getInstance().getString("key_uid", null))
                        ? GroupWelcome.class : GroupListActivity.class)));
        // Must come after inflation; before it chantIcon is null and the visibility call does
        // nothing.
        setNotificationVisibility();
    }

    /** Hands this bar to the app-wide listener (none when it is null). */
    public void setBottomBarListener(BottomBarListener listener) {
        if (listener != null)
            listener.setBB(this);
    }

    /** The chat icon shows only when the config turns group chat on. */
    public void setNotificationVisibility() {
        // Null before setup, so a call that comes early is ignored.
        if (chantIcon != null)
            chantIcon.setVisibility(ApplicationController.isGroupFlagOn ? VISIBLE : GONE);
    }
}
