/*
 * Builds the common screen frame that subclasses extend. onCreate puts the inflated
 * top-bar-and-content layout inside a root RelativeLayout, above a BottomBar, wires the top-bar
 * arrows and texts to overridable back and forward hooks, and sets the title from the "Title"
 * extra. Subclasses then place their content with setContentPane or setContentFragment, link
 * accessibility focus into the bottom bar, and call helpers for feeds, snack bars, a group popup
 * and a two-step rate-app panel. The content view's bottom margin is shared state: onCreate,
 * setBottomMargin and the keyboard listener all write the same layout params object. The view
 * helpers rely on onCreate having already looked up their views.
 */
package com.talredex.Mirivex.Common.Activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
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

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.snackbar.Snackbar;
import com.mirivex.groupchat.services.BackgroundUpdateIntentService;
import com.mirivex.groupchat.ui.activities.group.CreateGroupActivity;
import com.mirivex.groupchat.ui.custom.CustomDrawable;
import com.mirivex.groupchat.utilities.DeviceUtils;
import com.talredex.Mirivex.ApplicationController.ApplicationController;
import com.talredex.Mirivex.Common.Listeners.KeyboardVisibilityEvent;
import com.talredex.Mirivex.FeedDownloader.DownloadOrRetreiveTask;
import com.talredex.Mirivex.FeedDownloader.OnGsonRetreivedListener;
import com.talredex.Mirivex.R;
import com.talredex.Mirivex.ThemeManager.ThemeManager;
import com.talredex.Mirivex.UI.BottomBar;
import com.talredex.Mirivex.Utils.Utils;

import java.util.List;

public abstract class BaseFrameActivity extends BaseActivity {


	/**
	 * Bottom bar created in onCreate; onResume hands it to the shared custom listener.
	 */
	protected BottomBar bb;

	protected TextView backwardTextView;

	protected TextView forwardTextView;

	protected ImageView leftarrow;

	protected ImageButton forwardButton;

	/**
	 * Read from the "BaseModuleID" intent extra, and 11 when that extra is absent.
	 */
	protected int BaseModuleID;

	protected RelativeLayout contentPane;

	protected LinearLayout buttonLayout;

	protected ImageView shareButton;

	protected ImageView setWallPaperButton;

	protected ImageButton gridButton;

	protected ImageButton expandButton;

	protected FrameLayout topbarBgLayout;

	protected View inflatedView;

	protected ProgressBar progressBar;

	protected TextView titleTextView;

	/**
	 * Layout resource id of the chosen bottom bar, from the user's UI choice. The focus helpers
	 * use it to pick which bottom-bar icon receives focus.
	 */
	protected int bottomBarType;

	protected boolean isAccessibilityEnabled = false;

	/**
	 * Layout params of inflatedView inside the root layout. The keyboard listener gets the same
	 * object back through getLayoutParams, so it also overwrites any margin set by
	 * setBottomMargin.
	 */
	private RelativeLayout.LayoutParams contentLayoutParams;

	private View contentPaneView;

	private int leftarrowWidth;

	private int DIP_20;
	/**
	 * Always this activity, assigned first in onCreate. Anonymous listeners use it where a bare
	 * this would mean the listener itself.
	 */
	public BaseFrameActivity context;
	/**
	 * Fragment last passed to setContentFragment, or null if no fragment has been set.
	 */
	private Fragment contentFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context=this;
		// Root of the window: inflatedView fills it from the top, and the bottom bar is aligned to
		// its bottom edge.
		RelativeLayout layout = new RelativeLayout(this);
		layout.setId(R.id.baseframe_layout);
		BaseModuleID = getIntent().getIntExtra("BaseModuleID", 11);
		inflatedView = LayoutInflater.from(this).inflate(
				R.layout.common_base_frame_layout, null);
		
		contentLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		contentLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		// A 40dp bottom margin leaves room for the bottom bar, so content does not draw under it.
		// For example, at density 2.0 it is 80px.
		contentLayoutParams.bottomMargin = (int) (ApplicationController.density * 40.0F);
		layout.addView(inflatedView, contentLayoutParams);

		bb = new BottomBar(this);

		bb.setupBottomBarResources();

		// The bar reports its events to one listener held on ApplicationController, shared by all
		// frame activities.
		bb.setBottomBarListener(ApplicationController.customListener);

		RelativeLayout.LayoutParams bblp = new RelativeLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		bblp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		layout.addView(bb, bblp);
		// All findViewById lookups below search the window hierarchy, so they must come after
		// setContentView or they return null.
		setContentView(layout);

		topbarBgLayout = (FrameLayout) findViewById(R.id.common_topbar_framelayout);

		leftarrow = (ImageView) inflatedView
				.findViewById(R.id.common_topbar_leftarrow);
		leftarrow.setOnClickListener(backListener);

		// Intrinsic width of the back-arrow drawable, in pixels, taken from its bitmap size.
		leftarrowWidth = leftarrow.getDrawable().getIntrinsicWidth();
		DIP_20 = Utils.dipConverter(context, 20);

		forwardButton = (ImageButton) findViewById(R.id.common_topbar_rightarrow);
		forwardButton.setVisibility(View.GONE);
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

		contentPane = (RelativeLayout) inflatedView
				.findViewById(R.id.common_baseframe_contentPane);
		progressBar = (ProgressBar) inflatedView
				.findViewById(R.id.common_baseframe_Progress);
		progressBar.setVisibility(View.GONE);
		titleTextView = (TextView) inflatedView
				.findViewById(R.id.common_topbar_title);

		Utils.setTopBarStyle(this, R.id.common_topbar_halftone,
				R.id.common_topbar_halfshine);

		bottomBarType = ApplicationController.getBottomBarLayout(Utils
				.getUIChoice(context));
		
		// Hide the bottom bar while the soft keyboard is open
		KeyboardVisibilityEvent.setEventListener(BaseFrameActivity.this, isOpen -> {
			RelativeLayout.LayoutParams inflateViewLayout = (RelativeLayout.LayoutParams) inflatedView.getLayoutParams();
			if(isOpen){
				bb.setVisibility(View.GONE);
				inflateViewLayout.bottomMargin = 0;
			}else{
				bb.setVisibility(View.VISIBLE);
				inflateViewLayout.bottomMargin = Utils.dipConverter(context, 40.0F);
			}
			// Setting the params again makes the view lay itself out with the changed margin.
			inflatedView.setLayoutParams(inflateViewLayout);
		});

		Bundle extras = getIntent().getExtras();

		// When there are extras but no "Title" key, the title shows the literal "Title".
		if (extras != null) {
			setActivityTitle(extras.getString("Title", "Title"));
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		// The shared listener is re-pointed at this activity's bar and context on every resume, so
		// the screen most recently resumed gets bottom-bar callbacks.
		if(ApplicationController.customListener != null) {
			ApplicationController.customListener.setBB(bb);
			ApplicationController.customListener.setContext(this);
		}
		bb.setNotificationVisibility();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		System.gc();
	}

	protected TextView getTitleTextView() {
		return titleTextView;
	}

	/**
	 * Inflates the layout resource without a parent and keeps it as contentPaneView before placing
	 * it.
	 */
	protected void setContentPane(int resource) {

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		contentPaneView = inflater.inflate(resource, null);
		setContentPane(contentPaneView);

	}

	/**
	 * Replaces whatever the content pane held with view, sized to fill the pane, and then lets the
	 * subclass adjust it through customizeLayout.
	 */
	protected void setContentPane(View view) {
        contentPane.removeAllViews();
		// The branches choose the layout params class by the view's own type. Any other view gets
		// plain ViewGroup params, and a failure while setting them is only logged so the view is
		// still added.
		if (view instanceof RelativeLayout) {
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT);
			contentPane.addView(view, params);
		} else if (view instanceof LinearLayout) {
			LayoutParams params = new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT);
			contentPane.addView(view, params);
		} else {
			try {
				view.setLayoutParams(new LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			} catch (Exception e) {
				e.printStackTrace();
			}
			contentPane.addView(view);
		}
		customizeLayout(view);
		// With accessibility on, focus moving down leaves the content for the first bottom-bar
		// icon. That icon is the chant icon unless the bar is the wheel layout.
		if (isAccessibilityEnabled) {
			view.setFocusable(true);
			if (bottomBarType != R.layout.ui_bottombar_wheel)
				view.setNextFocusDownId(R.id.bottombar_chant_icon);
			else
				view.setNextFocusDownId(R.id.bottombar_mainapp_icon);
		}
	}

	/**
	 * Hides the view-based content pane and shows the fragment in the content_frament container. A
	 * null fragment is ignored. The commit is queued, so the fragment is not attached by the time
	 * this method returns.
	 */
	protected void setContentFragment(Fragment _fragment){
		if(_fragment!=null){
			contentPane.setVisibility(View.GONE);
			contentFragment=_fragment;
			FragmentTransaction fragTran = getSupportFragmentManager().beginTransaction();
			fragTran.replace(R.id.content_frament, _fragment);
			fragTran.commit();
		}
	}

	protected Fragment getContentFragment(){
		return contentFragment;
	}

	protected View getContentPane(){
		return contentPane;
	}

	public View getInflatedView() {
		return inflatedView;
	}

	protected View getContentPaneView() {
		return contentPaneView;
	}

	public void setInflatedView(View inflatedView) {
		this.inflatedView = inflatedView;
	}

	protected TextView getForwardTextView() {
		return this.forwardTextView;
	}

	/**
	 * Takes dp and converts it to pixels. It writes the shared params object without relaying it
	 * out, so the new margin appears on the next layout pass.
	 */
	protected void setBottomMargin(int bottomMargin) {
		contentLayoutParams.bottomMargin = Utils.dipConverter(context, bottomMargin);
	}

	protected BottomBar getBottomBar(){
		return bb;
	}

	protected OnClickListener getForwardListener() {
		return forwardClickListener;
	}

	private OnClickListener backListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			BaseFrameActivity.this.onBackButtonPressed(v);

		}
	};

	protected OnClickListener forwardClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			BaseFrameActivity.this.onForwardButtonPressed(v);

		}
	};

	/**
	 * Hook for the right arrow and right text, which do nothing by default. Subclasses override
	 * it.
	 */
	protected void onForwardButtonPressed(View v) {

	}

	/**
	 * Hides the soft keyboard of the focused view before closing the activity, so it does not stay
	 * up over the previous screen. Any error while hiding is logged and the activity still
	 * finishes.
	 */
	protected void onBackButtonPressed(View v) {
		try {
			if(getCurrentFocus() != null) {
				InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		finish();
	}

	/**
	 * Applies the theme's header-text colour first. Titles longer than 27 characters are cut to
	 * their first 24 characters plus "...", so a 30-character title shows as 27 characters. Only
	 * this shortened case also sets the window title and content description and restyles the
	 * view.
	 */
	protected void setActivityTitle(String title) {
		try {
			titleTextView.setTextColor(ThemeManager
					.getCustomColor("headertext"));
			titleTextView.setText(title);
            if(title.length() > 27) {
                title = title.substring(0, 24);
                titleTextView.setText(title + "...");
                titleTextView.setContentDescription(title + "...");
                setTitle(title+"...");
                ThemeManager
                        .changeTextStyle(
                                context,
                                titleTextView,
                                context.getResources().getResourceEntryName(
                                        titleTextView.getId()));
            }
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Sets the view text and the window title from a string resource and always applies the theme
	 * text style, with no length cut.
	 */
	protected void setActivityTitle(int rId) {
		String title = getResources().getString(rId);
		titleTextView.setText(title);
		setTitle(title);
		ThemeManager.changeTextStyle(context, titleTextView,
				context.getResources().getResourceEntryName(titleTextView.getId()));
	}

	protected CharSequence getActivityTitle() {
		return titleTextView.getText();
	}

	/**
	 * Links view down to the first bottom-bar icon: the chant icon for the ui_bottombar layout and
	 * the main-app icon for any other. It also makes that icon's left and up moves return to
	 * flowLeftId, so focus can travel both ways.
	 */
	public void setFocusFlowToBB(View view, int flowLeftId) {

		if (bottomBarType == R.layout.ui_bottombar) {
			view.setNextFocusDownId(R.id.bottombar_chant_icon);

			findViewById(R.id.bottombar_chant_icon)
					.setNextFocusLeftId(flowLeftId);
			findViewById(R.id.bottombar_chant_icon)
					.setNextFocusUpId(flowLeftId);
		} else {
			view.setNextFocusDownId(R.id.bottombar_mainapp_icon);
			findViewById(R.id.bottombar_mainapp_icon)
					.setNextFocusLeftId(flowLeftId);
			findViewById(R.id.bottombar_mainapp_icon)
					.setNextFocusUpId(flowLeftId);

		}
	}

	/**
	 * One-way form: only view's down move is set. The bottom bar's moves are left unchanged.
	 */
	public void setFocusFlowToBB(View view) {

		if (bottomBarType == R.layout.ui_bottombar) {
			view.setNextFocusDownId(R.id.bottombar_chant_icon);

		} else {
			view.setNextFocusDownId(R.id.bottombar_mainapp_icon);

		}
	}

	/**
	 * Same as setFocusFlowToBB, but moving right from view also enters the bottom bar.
	 */
	public void setFocusFlowRightToBB(View view, int flowLeftId) {

		if (bottomBarType == R.layout.ui_bottombar) {
			view.setNextFocusDownId(R.id.bottombar_chant_icon);
			view.setNextFocusRightId(R.id.bottombar_chant_icon);
			findViewById(R.id.bottombar_chant_icon)
					.setNextFocusLeftId(flowLeftId);
			findViewById(R.id.bottombar_chant_icon)
					.setNextFocusUpId(flowLeftId);
		} else {
			view.setNextFocusDownId(R.id.bottombar_mainapp_icon);
			view.setNextFocusRightId(R.id.bottombar_mainapp_icon);
			findViewById(R.id.bottombar_mainapp_icon)
					.setNextFocusLeftId(flowLeftId);
			findViewById(R.id.bottombar_mainapp_icon)
					.setNextFocusUpId(flowLeftId);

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
	 * Chains the given views into one focus order. For ids [a, b, c], the first loop makes right
	 * and down go a→b and b→c, and the second makes left and up go c→b and b→a. An empty array or
	 * a single id creates no links and leaves focusability unchanged. Each id must exist in the
	 * window, or findViewById returns null.
	 */
	public void getFocusFlowToContent(int[] resids) {
		int resCount = resids.length;
		// Reads the current accessibility state from ApplicationController, not from the
		// isAccessibilityEnabled field.
		boolean isAccessibilityEnabled = ApplicationController
				.isAccessibilityEnabled();
		for (int i = 0; i < resCount - 1; i++) {
			findViewById(resids[i]).setFocusable(isAccessibilityEnabled);
			findViewById(resids[i]).setNextFocusRightId(resids[i + 1]);
			findViewById(resids[i]).setNextFocusDownId(resids[i + 1]);
		}
		for (int i = resCount - 1; i > 0; i--) {
			findViewById(resids[i]).setFocusable(isAccessibilityEnabled);
			findViewById(resids[i]).setNextFocusLeftId(resids[i - 1]);

			findViewById(resids[i]).setNextFocusUpId(resids[i - 1]);
		}
	}

	/**
	 * The string helpers below only forward to the same-named methods in Utils.
	 */
	protected String getContentString(String key) {
		return Utils.getContentString(key);
	}

	protected String getDesString(String key) {
		return Utils.getDesString(key);
	}

	protected String getDateString(String key) {
		return Utils.getDateString(key);
	}

	protected String getTimeString(String key) {
		return Utils.getTimeString(key);
	}

	/**
	 * Defaults isSimpleZero to true.
	 */
	protected String getAmPmTimeString(String key) {
		return getAmPmTimeString(key, true);
	}

	protected String getAmPmTimeString(String key, boolean isSimpleZero) {
		return Utils.getAmPmTimeString(key, isSimpleZero);
	}

	/**
	 * Shows the group dialog as a full-window popup whose background is drawn at alpha 127 of 255,
	 * so the screen behind shows through. Tapping the dimmed area or Cancel dismisses it. The data
	 * bundle is not read here.
	 */
	protected void showGroupSelectionPopup(Bundle data) {
			LayoutInflater inflater = (LayoutInflater) getSystemService
					(Context.LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.groupchat_dialog, null);
			final PopupWindow window = new PopupWindow(
					layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			int DIP10 = Utils.dipConverter(context, 10);
			layout.setPadding(DIP10, DIP10, DIP10, DIP10);
			layout.getBackground().setAlpha(127);
			// A new unattached View is given as the anchor. The popup itself is placed at the top
			// of the window with no offset.
			window.showAtLocation(new View(context), Gravity.TOP, 0, 0);
			layout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					window.dismiss();
				}
			});
			layout.findViewById(R.id.tv_create_group_cancel).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					window.dismiss();
				}
			});

			layout.findViewById(R.id.tv_create_group).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context, CreateGroupActivity.class);
					intent.putExtra("is_from_list",true);
					startActivity(intent);
					window.dismiss();

				}
			});

			// Join dismisses the popup, focuses the group search field in this activity's layout
			// and forces the keyboard open for it. The layout must contain et_group_search.
			layout.findViewById(R.id.tv_join_group).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					window.dismiss();
					((EditText)findViewById(R.id.et_group_search)).requestFocus();
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.toggleSoftInputFromWindow(getCurrentFocus().getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);

				}
			});

	}


	/**
	 * Shows the first rate-app panel only when the layout has layout_rate_app and
	 * ApplicationController.rateDialogStatus is 2. It then resets the status to 0, so the panel
	 * does not show again until that status is set back to 2.
	 */
	protected void showRateAppDialog() {
		final View l = findViewById(R.id.layout_rate_app);
		if(l !=null && ApplicationController.rateDialogStatus == 2) {
			LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(rateAppBroadCastReceiver);
			l.setVisibility(View.VISIBLE);
			ApplicationController.rateDialogStatus = 0;
			final TextView mtv = (TextView) findViewById(R.id.tv_rate_message);
			final TextView posButton = (TextView) findViewById(R.id.tv_positive);
			final TextView negButton = (TextView) findViewById(R.id.tv_negetive);
			String messageString = "Do you enjoy using " + getPackageName() + "?";
			mtv.setText(messageString);
			posButton.setText("I Love It");
			negButton.setText("Needs Work");
			posButton.setBackground(CustomDrawable.getGradientRoundRect(CustomDrawable.RowType.SINGLEROW, ContextCompat.getColor(this, R.color.rate_app_blue_center)
					, 120, new int[]{ContextCompat.getColor(this, R.color.rate_app_blue_start),
							ContextCompat.getColor(this, R.color.rate_app_blue_center),
							ContextCompat.getColor(this, R.color.rate_app_blue_end)}));
			negButton.setBackground(CustomDrawable.getGradientRoundRect(CustomDrawable.RowType.SINGLEROW, ContextCompat.getColor(this, R.color.group_text_color)
					, 120, new int[]{ContextCompat.getColor(this, R.color.white),
							ContextCompat.getColor(this, R.color.white),
							ContextCompat.getColor(this, R.color.white)}));

			// "I Love It" turns the same panel into the second step, which replaces these texts
			// and listeners, and reports rating value "1" as the first step.
			posButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showRateAppSecondDialog();
					startService(true, "1");
				}
			});

			// "Needs Work" hides the panel, reports value "2", and opens a mail chooser addressed
			// to the email_address string, with device and OS details in the body.
			negButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					l.setVisibility(View.GONE);
					startService(true, "2");
					Intent emailIntent = new Intent(Intent.ACTION_SEND);
					emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Suggestions");
					emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{getResources().getString(R.string.email_address)});
					String deviceInfo = "Device: " + DeviceUtils.getDeviceName();
					String osVersion = "OS Version: " + Build.VERSION.RELEASE;
					String apkVersion = "TR Version: 2.71";
					emailIntent.putExtra(Intent.EXTRA_TEXT, "\n\n" + deviceInfo + "\n" + osVersion + "\n" + apkVersion + "\n");

					emailIntent.setType("message/rfc822");
					startActivity(Intent.createChooser(emailIntent, "Send mail..."));
				}
			});
		}

	}
	/**
	 * Reopens the first rate-app panel when a local broadcast arrives. showRateAppDialog's own
	 * checks still decide whether anything is shown.
	 */
	private final BroadcastReceiver rateAppBroadCastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			showRateAppDialog();
		}
	};

	/**
	 * Second step, reusing the panel's views: "Absolutely" reports "3" and opens a view intent for
	 * the playstore string followed by instanceName, and "Not Now" reports "4". Both report with
	 * the first-step flag false.
	 */
	protected void showRateAppSecondDialog() {
		final View l = findViewById(R.id.layout_rate_app);
		if (l==null) return;
		l.setVisibility(View.VISIBLE);
		final TextView mtv = (TextView) findViewById(R.id.tv_rate_message);
		final TextView posButton = (TextView) findViewById(R.id.tv_positive);
		final TextView negButton = (TextView) findViewById(R.id.tv_negetive);
		String messageString = "Would you help us out by rating it?";
		mtv.setText(messageString);
		posButton.setText("Absolutely");
		negButton.setText("Not Now");

		posButton.setBackground(CustomDrawable.getGradientRoundRect(CustomDrawable.RowType.SINGLEROW, ContextCompat.getColor(this, R.color.rate_app_blue_center)
		,120, new int[]{ContextCompat.getColor(this, R.color.rate_app_blue_start),
				ContextCompat.getColor(this, R.color.rate_app_blue_center),
				ContextCompat.getColor(this, R.color.rate_app_blue_end)}));
		negButton.setBackground(CustomDrawable.getGradientRoundRect(CustomDrawable.RowType.SINGLEROW, ContextCompat.getColor(this, R.color.group_text_color)
				, 120, new int[]{ContextCompat.getColor(this, R.color.white),
						ContextCompat.getColor(this, R.color.white),
						ContextCompat.getColor(this, R.color.white)}));
		posButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				l.setVisibility(View.GONE);
				startService(false, "3");
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(getString(R.string.playstore) + getString(R.string.instanceName)));
				startActivity(intent);
			}
		});
		negButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				l.setVisibility(View.GONE);
				startService(false, "4");
			}
		});
	}

	protected void showSnackBar(String message){
		showSnackBar(message,false,null);
	}
	protected void showSnackBar(String message,boolean isAction){
		showSnackBar(message,isAction,null);
	}
	/**
	 * A snackbar on the content root with white text. With isAction it stays until its action is
	 * tapped, and a null or empty actionButton label becomes "Dismiss". If no content root is
	 * found, a short toast shows the message instead.
	 */
	protected void showSnackBar(String message,boolean isAction,String actionButton){
		View rootView = getWindow().getDecorView().findViewById(android.R.id.content);
		if(rootView !=null) {
			Snackbar snackbar = Snackbar.make(rootView, message, Snackbar.LENGTH_LONG);
			if(isAction){
				snackbar.setDuration(Snackbar.LENGTH_INDEFINITE);
				String text = TextUtils.isEmpty(actionButton) ? "Dismiss" : actionButton;
				snackbar.setAction(text, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						snackbar.dismiss();
					}
				});
			}
            snackbar.setActionTextColor(Color.WHITE);
			TextView tv = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
			tv.setTextColor(Color.WHITE);
			snackbar.show();
		} else {
            Toast.makeText(BaseFrameActivity.this, message, Toast.LENGTH_SHORT).show();
        }

	}

	/**
	 * Sends one rating event to the background service as update type 12, with the step flag and
	 * the value code "1" to "4". Failure to start the service is only logged, so the rating UI
	 * keeps working.
	 */
	private void startService(boolean isFirstStep,String ratingValue){
		try {
			Intent rateIntent = new Intent(this, BackgroundUpdateIntentService.class);
			rateIntent.putExtra("key_update_type", 12);
			rateIntent.putExtra("key_rating_step", isFirstStep);
			rateIntent.putExtra("key_rating_value", ratingValue);
			startService(rateIntent);
		}catch (Exception e){
			e.printStackTrace();
		}

	}

	protected void showToast(String strMsg) {
		Toast.makeText(context, strMsg, Toast.LENGTH_SHORT).show();
	}

	/** Downloads the JSON feed at url into a feedClass model (kept under name) for the listener, the progress bar showing meanwhile. */
	protected void downloadFeed(String name, String url, Class<?> feedClass, OnGsonRetreivedListener listener) {
		progressBar.setVisibility(View.VISIBLE);
		new DownloadOrRetreiveTask(this, name, null, name, url, null, feedClass, false, listener).execute();
	}

	/**
	 * Whether a downloaded feed has rows to show. The progress bar is hidden; without rows the no-data dialog (0) shows,
	 * or the load-error dialog (1) when the feed could not be had.
	 */
	protected boolean hasRows(List<?> rows, int httpStatus) {
		// Turns off the progress bar that downloadFeed turned on. For example, null rows with
		// status 200 open dialog 0, while empty rows with status 404 open dialog 1.
		progressBar.setVisibility(View.GONE);
		if (rows == null || rows.isEmpty()) {
			showDialog(httpStatus == 200 ? 0 : 1);
			return false;
		}
		return true;
	}

}
