/*
 * Builds a shared screen frame in code: a top bar and content pane inflated from one layout, with
 * a bottom bar pinned beneath it, so subclasses supply only the content. onCreate assembles the
 * frame and looks up the top-bar views; after that, subclasses fill the pane through
 * setContentPane or setContentFragment and set the title through setActivityTitle. Back and
 * forward taps go to overridable hooks. The bottom bar hides while the soft keyboard is open, and
 * onResume hands the bar to the app-wide listener. Further helpers wire accessibility focus chains
 * and show snackbars, a group popup and a two-step rate-app prompt whose answers go to a
 * background service.
 */
package com.talredex.Mirivex.Common.Activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.snackbar.Snackbar;
import com.mirivex.groupchat.services.BackgroundUpdateIntentService;
import com.mirivex.groupchat.ui.activities.group.CreateGroupActivity;
import com.mirivex.groupchat.ui.custom.CustomDrawable;
import com.mirivex.groupchat.utilities.DeviceUtils;
import com.talredex.Mirivex.ApplicationController.ApplicationController;
import com.talredex.Mirivex.Common.Listeners.KeyboardVisibilityEvent;
import com.talredex.Mirivex.R;
import com.talredex.Mirivex.ThemeManager.ThemeManager;
import com.talredex.Mirivex.UI.BottomBar;
import com.talredex.Mirivex.Utils.Utils;

/**
 * Subclasses extend this instead of AppCompatActivity and must let onCreate run first, because
 * every protected view field below is assigned there and stays null until then.
 */
public class CommonBaseFrameActivity extends AppCompatActivity {


    protected TextView titleTextView;
    protected LinearLayout buttonLayout;
    protected ImageButton forwardButton;
    protected ProgressBar progressBar;
    protected RelativeLayout contentPane;
    protected ImageView shareButton, setWallPaperButton;
    protected ImageView leftarrow;
    protected BottomBar bb;
    protected FrameLayout topbarBgLayout;

    protected int BaseModuleID;

    protected ImageButton expandButton;
    /**
     * Intrinsic pixel width of the left-arrow drawable, read once in onCreate.
     */
    private int leftarrowWidth;
    protected int bottomBarType;
    private int DIP_20;

    /**
     * The same object is attached to inflatedView by addView, so setBottomMargin and the keyboard
     * listener both change the margin of this one params instance.
     */
    private RelativeLayout.LayoutParams inflatedLayoutParams;
    protected TextView backwardTextView, forwardTextView;

    protected View inflatedView;
    private View contentPaneView;
    private Fragment contentFragment;
    protected ImageButton gridButton;
    /**
     * Holds this activity so that lambdas and anonymous listeners can pass it where a Context is
     * needed.
     */
    protected CommonBaseFrameActivity context;
    protected SharedPreferences mPrefs;

    protected boolean isAccessibilityEnabled = false;

    /**
     * Routes through the overridable onBackButtonPressed, so a subclass can change back behaviour
     * for both the left arrow and the left text at once.
     */
    private View.OnClickListener backListener = v -> onBackButtonPressed(v);

    /**
     * On receiving a broadcast, tries to show the rate prompt; showRateAppDialog decides whether
     * it actually appears.
     */
    private final BroadcastReceiver rateAppBroadCastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showRateAppDialog();
        }
    };

    @Override
    protected void onCreate(Bundle icicle) {

        super.onCreate(icicle);

        // Private preferences file shared with subclasses through mPrefs.
        mPrefs = getSharedPreferences("u360prefs", MODE_PRIVATE);

        context = this;
        // The root is built in code so the inflated frame and the bottom bar can be placed as
        // siblings with their own alignment rules.
        RelativeLayout baseLevelLayout = new RelativeLayout(this);
        baseLevelLayout.setId(R.id.baseframe_layout);

        Intent startingIntent = getIntent();
        // Module id passed by the starting screen
        BaseModuleID = startingIntent.getIntExtra("BaseModuleID",
                11);

        inflatedView = LayoutInflater.from(this).inflate(R.layout.common_base_frame_layout, null);
        inflatedLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);

        inflatedLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        // Leaves 40 dp (40 times the screen density, in pixels) free at the bottom so the frame
        // does not sit under the bottom bar aligned there.
        inflatedLayoutParams.bottomMargin = (int) (40 * ApplicationController.density);

        baseLevelLayout.addView(inflatedView,
                inflatedLayoutParams);

        bb = new BottomBar(this);
        bb.setupBottomBarResources();
        // The bar reports its clicks to the single listener kept on ApplicationController rather
        // than to this activity.
        bb.setBottomBarListener(ApplicationController.customListener);

        RelativeLayout.LayoutParams bbParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        bbParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        baseLevelLayout.addView(bb, bbParams);
        // Must come before the activity-level findViewById calls below, which search the content
        // view and would return null without it.
        this.setContentView(baseLevelLayout);

        topbarBgLayout = (FrameLayout) findViewById(R.id.common_topbar_framelayout);

        // The left arrow should go back in all instances
        leftarrow = (ImageView) inflatedView.findViewById(R.id.common_topbar_leftarrow);


        leftarrow.setOnClickListener(backListener);
        leftarrowWidth = leftarrow.getDrawable().getIntrinsicWidth();
        // Cached pixel value of 20 dp for this screen's density.
        DIP_20 = Utils.dipConverter(context, 20);

        // Right arrow and right text should call overridden methods
        // The right arrow is hidden
        forwardButton = (ImageButton) findViewById(R.id.common_topbar_rightarrow);
        forwardButton.setVisibility(View.GONE);
        // forwardClickListener is a field initializer, so it is already set when onCreate runs
        // even though it is declared further down.
        forwardButton.setOnClickListener(forwardClickListener);
        forwardTextView = (TextView) findViewById(R.id.common_topbar_righttext);
        forwardTextView.setOnClickListener(forwardClickListener);
        backwardTextView = (TextView) findViewById(R.id.common_topbar_lefttext);
        backwardTextView.setOnClickListener(backListener);
        buttonLayout = (LinearLayout) findViewById(R.id.common_topbar_buttonslayout);
        shareButton = (ImageView) findViewById(R.id.common_topbar_sharebutton);
        setWallPaperButton = (ImageView) findViewById(R.id.common_topbar_setwallpaper);
        gridButton = (ImageButton) findViewById(R.id.common_topbar_gridbutton);
        expandButton = (ImageButton) findViewById(R.id.common_topbar_expandbutton);

        // The content pane and the title text are objects subclasses need
        contentPane = (RelativeLayout) inflatedView.findViewById(R.id.common_baseframe_contentPane);
        progressBar = (ProgressBar) inflatedView.findViewById(R.id.common_baseframe_Progress);
        progressBar.setVisibility(View.GONE);
        titleTextView = (TextView) inflatedView.findViewById(R.id.common_topbar_title);

        // Styles the top bar's halftone and shine layers by their ids.
        Utils.setTopBarStyle(this, R.id.common_topbar_halftone, R.id.common_topbar_halfshine);

        // This sets up the layout for the bottombar we are using
        bottomBarType = ApplicationController.getBottomBarLayout(Utils.getUIChoice(this));


        // Hide the bottom bar while the soft keyboard is open
        KeyboardVisibilityEvent.setEventListener(this, isOpen -> {

            // This is the same instance as inflatedLayoutParams, so the margin set here overwrites
            // any value from setBottomMargin.
            RelativeLayout.LayoutParams inflatedView_params = (RelativeLayout.LayoutParams)inflatedView.getLayoutParams();
            if(isOpen){
                bb.setVisibility(View.GONE);
                // A zero margin lets the content use the space the hidden bar left behind.
                inflatedView_params.bottomMargin=0;
            }
            else {
                bb.setVisibility(View.VISIBLE);
                inflatedView_params.bottomMargin = Utils.dipConverter(context, 40);
            }
            // Reassigning the params asks the view to lay out again with the new margin.
            inflatedView.setLayoutParams(inflatedView_params);


        });

        Bundle bd = getIntent().getExtras();
        if (bd != null) {
            // A missing Title extra shows the literal "Title"; with no extras at all the title is
            // left as the layout defines it.
            setActivityTitle(bd.getString("Title", "Title"));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The listener is shared across activities, so each screen re-points it at its own bar and
        // context when it comes to the front.
        if (ApplicationController.customListener != null) {
            ApplicationController.customListener.setBB(bb);
            ApplicationController.customListener.setContext(this);
        }
        // Refreshes the bar's notification indicator on every return to the screen.
        bb.setNotificationVisibility();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only asks the VM for a collection; the runtime may ignore the request.
        System.gc();
    }


    protected TextView getTitleTextView() {
        return titleTextView;
    }

    protected void setContentPane(int layout) {
        LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, so the root's XML layout params are dropped;
        // setContentPane(View) then supplies MATCH_PARENT params.
        contentPaneView = vi.inflate(layout, null);
        setContentPane(contentPaneView);
    }

    protected void setContentPane(View v) {

        // Clears the previous content, so the pane holds one content view at a time.
        contentPane.removeAllViews();

        // RelativeLayout and LinearLayout roots both get MATCH_PARENT params of their own type;
        // any other view gets plain ViewGroup params below.
        if (v instanceof RelativeLayout) {
            RelativeLayout.LayoutParams mParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            contentPane.addView(v, mParams);
        }
        else if( v instanceof  LinearLayout){
            LinearLayout.LayoutParams mParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            contentPane.addView(v,mParams);
        }
        else {
            // A failure while setting params is ignored, and the view is still added with whatever
            // params it has.
            try {
                v.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
            } catch (Exception e) {
            }
            contentPane.addView(v);
        }

        // Theme colours are applied after the view is attached, to the whole new subtree.
        customizeLayout(v);

        // When isAccessibilityEnabled is true, moving down from the content reaches the bottom
        // bar: the chant icon for any bar except the wheel layout, and the main-app icon for the
        // wheel.
        if (isAccessibilityEnabled) {
            //Add Accessiblity focus flow
            v.setFocusable(true);
            if (bottomBarType != R.layout.ui_bottombar_wheel)
                v.setNextFocusDownId(R.id.bottombar_chant_icon);
            else
                v.setNextFocusDownId(R.id.bottombar_mainapp_icon);

        }


    }


    /**
     * Applies the current theme to the given layout.
     *
     * @param layout view to style
     */
    public void customizeLayout(View layout) {
        // Passes this activity as the context, not the view's own.
        ThemeManager.changeTheme(context, layout);
    }

    protected void setContentFragment(Fragment fragment) {
        // A null fragment is ignored and leaves the content pane visible.
        if (fragment != null) {
            // The pane is hidden so the fragment placed in the content_frament container shows in
            // its place.
            contentPane.setVisibility(View.GONE);
            contentFragment = fragment;
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.content_frament, contentFragment);
            // commit is asynchronous, so the fragment is not attached yet when this method
            // returns.
            fragmentTransaction.commit();
        }
    }

    protected Fragment getContentFragment() {
        return contentFragment;
    }

    protected View getContentPane() {
        return contentPane;
    }

    public View getInflatedView() {
        return inflatedView;
    }

    protected View getContentPaneView() {
        return contentPaneView;
    }

    public void setInflatedView(View inflatedView) {
        // Only replaces the reference; the view already placed in the frame by onCreate stays
        // where it is.
        this.inflatedView = inflatedView;
    }

    protected TextView getForwardTextView() {
        return forwardTextView;
    }

    protected void setBottomMargin(int margin) {
        // The value is in dp and is converted to pixels. The keyboard listener overwrites it with
        // 40 dp or 0 whenever the keyboard opens or closes.
        inflatedLayoutParams.bottomMargin = Utils.dipConverter(context, margin);
    }

    protected BottomBar getBottomBar() {
        return bb;
    }

    protected View.OnClickListener getForwardListener() {
        return forwardClickListener;
    }

    // Placeholder listeners for any Activity that needs the right side to be useble
    protected View.OnClickListener forwardClickListener = v -> onForwardButtonPressed(v);

    /**
     * Does nothing by default; subclasses that show the forward arrow or forward text override it.
     */
    protected void onForwardButtonPressed(View v) {

    }

    /**
     * Hides the soft keyboard first, so it does not stay on screen over the previous activity,
     * then finishes this one.
     */
    protected void onBackButtonPressed(View v) {
        try {
            // With no focused view there is no window token to close the keyboard from, so that
            // step is skipped.
            if (getCurrentFocus() != null) {
                InputMethodManager imm = (InputMethodManager) getSystemService(
                        INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        finish();
    }

    protected void setActivityTitle(String title) {
        try {
            titleTextView.setTextColor(ThemeManager.getCustomColor("headertext"));
            titleTextView.setText(title);
            // Titles of more than 27 characters are cut to 24 plus "...". For example, a
            // 30-character title becomes its first 24 characters followed by "...", 27 in all.
            if (title.length() > 27) {
                final String smallerTitle = title.substring(0, 24) + "...";
                titleTextView.setText(smallerTitle);
                titleTextView.setContentDescription(smallerTitle);
                // The window title, the content description and the text style are updated only in
                // this shortened branch; shorter titles set only the text and colour.
                setTitle(smallerTitle);
                ThemeManager.changeTextStyle(context, titleTextView, getResources().getResourceEntryName(titleTextView.getId()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void setActivityTitle(int id) {
        // Unlike the String overload, this version never shortens the title and always applies the
        // text style.
        String title = getResources().getString(id);
        titleTextView.setText(title);
        setTitle(title);
        ThemeManager.changeTextStyle(context, titleTextView, getResources().getResourceEntryName(titleTextView.getId()));
    }

    protected CharSequence getActivityTitle() {
        return titleTextView.getText();
    }

    public void setFocusFlowToBB(View view, int upperID) {

        // The ui_bottombar layout targets the chant icon, and every other bar targets the main-app
        // icon. The bar icon's left and up focus lead back to upperID, so focus can return from
        // the bar to the content.
        if (bottomBarType == R.layout.ui_bottombar) {
            view.setNextFocusDownId(R.id.bottombar_chant_icon);
            findViewById(R.id.bottombar_chant_icon)
                    .setNextFocusLeftId(upperID);
            findViewById(R.id.bottombar_chant_icon).setNextFocusUpId(upperID);
        } else {
            view.setNextFocusDownId(R.id.bottombar_mainapp_icon);
            findViewById(R.id.bottombar_mainapp_icon)
                    .setNextFocusLeftId(upperID);
            findViewById(R.id.bottombar_mainapp_icon).setNextFocusUpId(upperID);
        }
    }
    /**
     * Sets only the downward link; the bar icon's way back up is left unchanged.
     */
    public void setFocusFlowToBB(View view) {

        if (bottomBarType == R.layout.ui_bottombar) {
            view.setNextFocusDownId(R.id.bottombar_chant_icon);
        } else {
            view.setNextFocusDownId(R.id.bottombar_mainapp_icon);
        }
    }

    /**
     * Like setFocusFlowToBB, but right-arrow navigation also jumps to the bar icon.
     */
    public void setFocusFlowRightToBB(View view, int upperID) {
        if (bottomBarType == R.layout.ui_bottombar) {
            view.setNextFocusDownId(R.id.bottombar_chant_icon);
            view.setNextFocusRightId(R.id.bottombar_chant_icon);
            findViewById(R.id.bottombar_chant_icon)
                    .setNextFocusLeftId(upperID);
            findViewById(R.id.bottombar_chant_icon).setNextFocusUpId(upperID);
        } else {
            view.setNextFocusDownId(R.id.bottombar_mainapp_icon);
            view.setNextFocusRightId(R.id.bottombar_mainapp_icon);
            findViewById(R.id.bottombar_mainapp_icon)
                    .setNextFocusLeftId(upperID);
            findViewById(R.id.bottombar_mainapp_icon).setNextFocusUpId(upperID);
        }
    }

    public void setFocusFlowRightToBB(View view) {
        if (bottomBarType == R.layout.ui_bottombar) {
            view.setNextFocusDownId(R.id.bottombar_chant_icon);
            view.setNextFocusRightId(R.id.bottombar_chant_icon);
        } else {
            view.setNextFocusDownId(R.id.bottombar_mainapp_icon);
            view.setNextFocusRightId(R.id.bottombar_mainapp_icon);
        }
    }

    /**
     * Chains the given ids in order for directional focus. For ids {a, b, c}, the first loop links
     * a to b and b to c for right and down, and the second loop links c to b and b to a for left
     * and up.
     */
    public void getFocusFlowToContent(int[] id) {

        //Add Accessiblity focus flow
        int arrayLength = id.length;
        // Every view in the chain is made focusable only when accessibility is on, and is made
        // non-focusable otherwise.
        boolean isAccesibilityEnable = ApplicationController.isAccessibilityEnabled();
        // With an empty or single-element array both loops are skipped, so nothing is linked and
        // focusability is not changed.
        for (int i = 0; i < arrayLength-1; i++) {
            findViewById(id[i]).setFocusable(isAccesibilityEnable);
            findViewById(id[i]).setNextFocusRightId(id[i + 1]);
            findViewById(id[i]).setNextFocusDownId(id[i + 1]);
        }
        for (int i = arrayLength-1; i > 0; i--) {
            findViewById(id[i]).setFocusable(isAccesibilityEnable);
            findViewById(id[i]).setNextFocusLeftId(id[i - 1]);
            findViewById(id[i]).setNextFocusUpId(id[i - 1]);
        }
    }

    protected String getContentString(String aPath) {
        return Utils.getContentString(aPath);
    }

    protected String getDesString(String tag) {
        return Utils.getDesString(tag);
    }

    protected String getDateString(String datePart) {
        return Utils.getDateString(datePart);
    }

    protected String getTimeString(String time) {
        return Utils.getTimeString(time);
    }

    protected String getAmPmTimeString(String time) {
        return getAmPmTimeString(time, true);
    }

    protected String getAmPmTimeString(String time, boolean fromContent) {
        return Utils.getAmPmTimeString(time, fromContent);
    }


    protected void showGroupSelectionPopup(Bundle bundle) {
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.groupchat_dialog,
                null);
        // Covers the whole window, and the 10 dp padding leaves a margin around the dialog
        // content.
        final PopupWindow popupWindow = new PopupWindow(popupView,
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        int dim = Utils.dipConverter(context, 10);

        popupView.setPadding(dim, dim, dim, dim);
        // Alpha 127 out of 255 makes the popup background about half transparent, so the screen
        // behind stays visible.
        popupView.getBackground().setAlpha(127);
        View parent = new View(context);

        popupWindow.showAtLocation(parent, Gravity.TOP, 0, 0);
        // A tap on any part of the popup root that is not handled by a child closes it.
        popupView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
        popupView.findViewById(R.id.tv_create_group_cancel).setOnClickListener(v -> {
            popupWindow.dismiss();
        });
        popupView.findViewById(R.id.tv_create_group).setOnClickListener(v -> {
            Intent intent = new Intent(context, CreateGroupActivity.class);
            // Tells the create-group screen it was opened from the list.
            intent.putExtra("is_from_list", true);
            startActivity(intent);
            popupWindow.dismiss();
        });
        popupView.findViewById(R.id.tv_join_group).setOnClickListener(v -> {
            // Closes the popup, moves focus to the group search field in this activity's layout
            // and forces the soft keyboard open on it.
            popupWindow.dismiss();
            ((EditText) findViewById(R.id.et_group_search)).requestFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.toggleSoftInputFromWindow(getCurrentFocus().getApplicationWindowToken(),
                    InputMethodManager.SHOW_FORCED, 0);
        });
    }

    protected void showRateAppDialog() {
        View rateAppLayout = findViewById(R.id.layout_rate_app);

        // Shows the prompt only when the screen's layout contains the rate panel and the shared
        // status is 2. Setting the status back to 0 and unregistering the receiver keep the prompt
        // from showing again through this path.
        if (rateAppLayout != null && ApplicationController.rateDialogStatus ==  2) {
            LocalBroadcastManager.getInstance(getApplicationContext())
                    .unregisterReceiver(rateAppBroadCastReceiver);
            rateAppLayout.setVisibility(View.VISIBLE);
            ApplicationController.rateDialogStatus = 0;

            TextView tv_rate_message = (TextView) findViewById(R.id.tv_rate_message);
            TextView tv_positive = (TextView) findViewById(R.id.tv_positive);
            TextView tv_negetive = (TextView) findViewById(R.id.tv_negetive);

            // The question names the app by its package name.
            tv_rate_message.setText(
                    "Do you enjoy using " + getPackageName() + "?");
            tv_positive.setText("I Love It");
            tv_negetive.setText("Needs Work");

            tv_positive.setBackground(
                    CustomDrawable.getGradientRoundRect(CustomDrawable.RowType.SINGLEROW, ContextCompat.getColor(this, R.color.rate_app_blue_center)
                            , 120,
                            new int[]{ContextCompat.getColor(this, R.color.rate_app_blue_start), ContextCompat.getColor(this, R.color.rate_app_blue_center), ContextCompat.getColor(this, R.color.rate_app_blue_end)}));
            tv_negetive.setBackground(
                    CustomDrawable.getGradientRoundRect(CustomDrawable.RowType.SINGLEROW, ContextCompat.getColor(this, R.color.group_text_color)
                            , 120,
                            new int[]{ContextCompat.getColor(this, R.color.white), ContextCompat.getColor(this, R.color.white), ContextCompat.getColor(this, R.color.white)}));

            // I Love It moves to the second question and records step one with value "1".
            tv_positive.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    showRateAppSecondDialog();
                    startService(true,"1");
                }
            });
            tv_negetive.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    rateAppLayout.setVisibility(View.GONE);
                    // Needs Work closes the panel, records value "2" and opens an email chooser
                    // prefilled with the device name and OS release for feedback.
                    startService(true,"2");
                    Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                    intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Suggestions");
                    intent.putExtra(android.content.Intent.EXTRA_EMAIL,
                            new String[]{getResources().getString(R.string.email_address)});
                    StringBuilder sb = new StringBuilder();
                    String deviceName = "Device: " + DeviceUtils.getDeviceName();
                    String osVersion = "OS Version: " + android.os.Build.VERSION.RELEASE;
                    sb.append("\n\n");
                    sb.append(deviceName);
                    sb.append("\n");
                    sb.append(osVersion);
                    sb.append("\n");
                    sb.append("TR Version: 2.71").append("\n");
                    intent.putExtra(android.content.Intent.EXTRA_TEXT, sb.toString());
                    // The message/rfc822 type limits the chooser to apps that send email.
                    intent.setType("message/rfc822");
                    startActivity(Intent.createChooser(intent, "Send mail..."));
                }
            });
        }
    }

    /**
     * Reuses the same panel and three views as the first question, replacing their text,
     * backgrounds and click listeners.
     */
    protected void showRateAppSecondDialog() {
        View rateAppLayout = findViewById(R.id.layout_rate_app);

        if (rateAppLayout == null) {
            return;
        }

        rateAppLayout.setVisibility(View.VISIBLE);

        TextView tv_rate_message = (TextView) findViewById(R.id.tv_rate_message);
        TextView tv_positive = (TextView) findViewById(R.id.tv_positive);
        TextView tv_negetive = (TextView) findViewById(R.id.tv_negetive);

        tv_rate_message.setText(
                "Would you help us out by rating it?");
        tv_positive.setText("Absolutely");
        tv_negetive.setText("Not Now");

        tv_positive.setBackground(
                CustomDrawable.getGradientRoundRect(CustomDrawable.RowType.SINGLEROW, ContextCompat.getColor(this, R.color.rate_app_blue_center)
                        , 120,
                        new int[]{ContextCompat.getColor(this, R.color.rate_app_blue_start), ContextCompat.getColor(this, R.color.rate_app_blue_center), ContextCompat.getColor(this, R.color.rate_app_blue_end)}));
        tv_negetive.setBackground(
                CustomDrawable.getGradientRoundRect(CustomDrawable.RowType.SINGLEROW, ContextCompat.getColor(this, R.color.group_text_color)
                        , 120,
                        new int[]{ContextCompat.getColor(this, R.color.white), ContextCompat.getColor(this, R.color.white), ContextCompat.getColor(this, R.color.white)}));

        // Absolutely records value "3" with the first-step flag off, then opens the store page
        // built from the playstore and instanceName strings.
        tv_positive.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                rateAppLayout.setVisibility(View.GONE);
                startService(false,"3");
                Intent rate = new Intent(Intent.ACTION_VIEW);
                rate.setData(Uri.parse(getString(R.string.playstore)
                        + getString(R.string.instanceName)));
                startActivity(rate);
            }
        });

        // Not Now only closes the panel and records value "4".
        tv_negetive.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                rateAppLayout.setVisibility(View.GONE);
                startService(false,"4");
            }
        });
    }

    protected void showSnackBar(String message){
        showSnackBar(message,false,null);
    }
    protected void showSnackBar(String message, boolean isAction) {
        showSnackBar(message, isAction, null);
    }

    protected void showSnackBar(String message, boolean isAction, String actionText) {
        // The window's standard content root is used as the snackbar anchor; when it cannot be
        // found, the message falls back to a short Toast with no action.
        View contentView = getWindow().getDecorView().findViewById(android.R.id.content);
        if (contentView != null) {
            Snackbar snackbar = Snackbar.make(contentView, message, Snackbar.LENGTH_LONG);
            // With isAction the snackbar stays until the user taps the action. The action label
            // falls back to "Dismiss" when actionText is null or empty.
            if (isAction) {
                snackbar.setDuration(Snackbar.LENGTH_INDEFINITE);
                snackbar.setAction(TextUtils.isEmpty(actionText) ? "Dismiss" : actionText, view -> {
                    snackbar.dismiss();
                });
            }
            // White text is forced on both the message and the action label, whatever the theme.
            snackbar.setActionTextColor(Color.WHITE);
            View snackBarView = snackbar.getView();
            TextView textView = (TextView) snackBarView.findViewById(R.id.snackbar_text);
            textView.setTextColor(Color.WHITE);
            snackbar.show();
        } else {
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Overloads Context.startService by its parameters; the call inside goes to the platform
     * method. Update type 12 tells the service this is a rating report. The flag marks whether the
     * answer came from the first question, and the value is the chosen answer, "1" to "4".
     */
    private void startService(boolean isFirstStep,String rating_value){
        try{
            Intent intent = new Intent(this, BackgroundUpdateIntentService.class);
            intent.putExtra("key_update_type",12);
            intent.putExtra("key_rating_step",isFirstStep);
            intent.putExtra("key_rating_value",rating_value);
            this.startService(intent);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
