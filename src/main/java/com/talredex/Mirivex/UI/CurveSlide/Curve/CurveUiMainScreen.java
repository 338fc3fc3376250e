package com.talredex.Mirivex.UI.CurveSlide.Curve;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.view.MotionEventCompat;

import com.mirivex.groupchat.mvp.DataManager;
import com.mirivex.groupchat.ui.activities.group.GroupListActivity;
import com.mirivex.groupchat.ui.activities.group.GroupWelcome;
import com.talredex.Mirivex.ApplicationController.ApplicationController;
import com.talredex.Mirivex.Config.Model.Module;
import com.talredex.Mirivex.ThemeManager.ThemeManager;
import com.talredex.Mirivex.UI.BottomBar;
import com.talredex.Mirivex.UI.UIActivity;
import com.talredex.Mirivex.UI.WheelUI;
import com.talredex.Mirivex.Utils.Utils;
import com.talredex.ui.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Curve-style main screen: modules on a WheelUI arc above a bottom bar, with a clock, the day name
 * and arrow buttons.
 */
public class CurveUiMainScreen extends UIActivity {
	public ImageView curvelogo;
	public WheelUI wheelUi;
	private ArrayList<Module> items;
	private RelativeLayout ll;
	public BottomBar bb;
	private ArrayList<Drawable> curveImages;
	private TextView coverFlowName;
	private int coverflowSelectedPos = -1;
	private Boolean easterClick = false;
	private ImageAdapter coverImageAdapter;

	private static final String TAG = "CurveUiMainScreen";


	public CurveUiMainScreen() {
		super(1);
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.e(TAG, ": creation of  CoverFlow object ");
		if(curveImages != null) {
			curveImages.clear();
			curveImages = null;
		}
		// The clock is stopped in both onStop and onDestroy.
		stopTime();
	}
	@Override
	protected void onStop() {
		super.onStop();
		stopTime();
	}
	@Override
	protected void onResume() {
		super.onResume();
	    if(ApplicationController.customListener!=null)
	     {
	      ApplicationController.customListener.setBB(bb);
	      ApplicationController.customListener.setContext(this);
	     }   
	 	try {
			// Once every bulletin is marked read, redraw the icons so their notification dots go
			// away.
			if (getSharedPreferences("BulletinsPrefs", Context.MODE_PRIVATE).getBoolean("bulletins_all_read", false) && coverImageAdapter != null) {
				coverImageAdapter.notifyDataSetChanged();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Maps module IDs to wheel drawables. IDs 36 and 39 share the same icon.
	 */
	@Override
	public void insertMenuIcon() {
		putMenuIconDrawable(1, R.drawable.news_wheel);
		putMenuIconDrawable(2, R.drawable.athletics_wheel);
		putMenuIconDrawable(3, R.drawable.events_wheel);
		putMenuIconDrawable(4, R.drawable.discuss_wheel);
		putMenuIconDrawable(5, R.drawable.groups_wheel);
		putMenuIconDrawable(6, R.drawable.check_wheel);
		putMenuIconDrawable(7, R.drawable.maps_wheel);
		putMenuIconDrawable(8, R.drawable.twitter_wheel);
		putMenuIconDrawable(9, R.drawable.polls_wheel);
		putMenuIconDrawable(10, R.drawable.multi_wheel);
		putMenuIconDrawable(11, R.drawable.courses_wheel);
		putMenuIconDrawable(12, R.drawable.bulletin_wheel);
		putMenuIconDrawable(13, R.drawable.chat_wheel);
		putMenuIconDrawable(14, R.drawable.weather_wheel);
		putMenuIconDrawable(15, R.drawable.directory_wheel);
		putMenuIconDrawable(16, R.drawable.links_wheel);
		putMenuIconDrawable(17, R.drawable.reference_wheel);
		putMenuIconDrawable(18, R.drawable.settings_wheel);
		putMenuIconDrawable(19,
				R.drawable.campustour_wheel);
		putMenuIconDrawable(20, R.drawable.alumni_wheel);
		putMenuIconDrawable(21, R.drawable.radio_wheel);
		putMenuIconDrawable(22, R.drawable.admissions_wheel);
		putMenuIconDrawable(23, R.drawable.library_wheel);
		putMenuIconDrawable(55,R.drawable.handbook_wheel);
		putMenuIconDrawable(54, R.drawable.d2l_wheel);
		putMenuIconDrawable(24,
				R.drawable.custommodule_wheel);
		putMenuIconDrawable(26, R.drawable.emergency_wheel);
		putMenuIconDrawable(30, R.drawable.blog_wheel);
		putMenuIconDrawable(35,R.drawable.faithservice_wheel);	
		
		putMenuIconDrawable(58,R.drawable.linkedin_wheel);
		putMenuIconDrawable(57,R.drawable.facebook_wheel);
		putMenuIconDrawable(59, R.drawable.campusaccess_wheel);
		putMenuIconDrawable(39, R.drawable.custommodule2_wheel);
		putMenuIconDrawable(36, R.drawable.custommodule2_wheel);

	}

	public void setView() {
		easterClick = getResources().getBoolean(R.bool.easterClick);
		items = getSortedModules();

		// With no modules, dialog 0 is shown and none of the layout is built.
		if (items.isEmpty())
			showDialog(0);
		else {
			loadCurveImages();

			ll = new RelativeLayout(this);

			RelativeLayout curveLayout = (RelativeLayout) LayoutInflater.from(this)
					.inflate(R.layout.curveui, null);

			RelativeLayout.LayoutParams holderLP = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT);
			holderLP.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			// Leaves 40dp at the bottom for the bottom bar, e.g. 120px at density 3.0.
			holderLP.bottomMargin = (int) (density * 40.0F);

			ll.addView(curveLayout, holderLP);
			ll.setId(R.id.curve_relative_layout);

			coverFlowName = (TextView) curveLayout.findViewById(R.id.curve_ui_curvename);
			coverFlowName.setText("Check");

			wheelUi = new WheelUI(context);
			ImageView curveLogo = (ImageView) curveLayout
					.findViewById(R.id.curve_ui_curveLogo);
			RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) curveLogo
					.getLayoutParams();
			coverImageAdapter = new ImageAdapter();

			wheelUi.setAdapter(coverImageAdapter);
			// Keeps the selection the user last made when setView runs again; only the first run
			// uses the default position.
			if (coverflowSelectedPos == -1) {
				coverflowSelectedPos = getDefaultPos();
			}
			wheelUi.setSelection(coverflowSelectedPos, true);
			coverFlowName.setText(items.get(coverflowSelectedPos).getDisplayName().trim());

			wheelUi.setAnimationDuration(1000);
			wheelUi
					.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
						public void onItemSelected(AdapterView<?> parent,
								View view, int position, long id) {
							coverflowSelectedPos = position;
							coverFlowName.setText(items.get(coverflowSelectedPos).getDisplayName().trim());
						}

						public void onNothingSelected(AdapterView<?> parent) {
						}
					});
			wheelUi.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Opens the item that is currently selected, not the one at the clicked
					// position.
					coverFlowName.setText(items.get(coverflowSelectedPos).getDisplayName().trim());
					CurveUiMainScreen.this.onItemClick(items.get(coverflowSelectedPos));
				}
			});

			// height of the curve, chosen by screen width
			int ellipseHeight = 0;
			// Case 240 also removes the logo's top margin.
			switch (ApplicationController.screenWidth) {
			case 240:
				rl.topMargin = 0;
				ellipseHeight = 165;
				break;
			case 320:
				ellipseHeight = 220;
				break;
			case 360:
				ellipseHeight = 250;
				break;
			case 480:
				ellipseHeight = 350;
				break;
			case 540:
				ellipseHeight = 400;
				break;
			case 640:
				ellipseHeight = 480;
				break;
			case 720:
				ellipseHeight = 530;
				break;
			case 768:
				ellipseHeight = 570;
				break;
			case 800:
				ellipseHeight = 580;
				break;
			case 1080:
				ellipseHeight = 800;
				break;
			case 600:
				ellipseHeight = 440;
				break;
			default:
				Log.d(TAG, "NO WIDTH DEFAULT CASE");
				ellipseHeight = (int) (ApplicationController.screenWidth * 0.7376F);
				break;
			}
			
			Log.d(TAG, "Screen: " + ApplicationController.screenHeight + "x" + ApplicationController.screenWidth);
			Log.d(TAG, "Density: " + density);
			Log.d(TAG, "Curve Height: " + ellipseHeight);
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, ellipseHeight);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

			ThemeManager.changeTheme(this, ll);
			curveLayout.addView(wheelUi, layoutParams);
			bb = new BottomBar(this, true, true);
			bb.setupBottomBarResources();
		        bb.setBottomBarListener(ApplicationController.customListener);
			RelativeLayout.LayoutParams lowerbbParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);

			lowerbbParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

			ll.addView(bb,lowerbbParams);
			ImageView backgroundImage = (ImageView) curveLayout
					.findViewById(R.id.curve_ui_curve_dynamic);
			
			RelativeLayout.LayoutParams curve_image_layout = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, ellipseHeight);
			curve_image_layout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			backgroundImage.setLayoutParams(curve_image_layout);
			CurveView backgroundView = new CurveView(context);
			int curveViewHeight = ellipseHeight;
			// The drawn curve is 64dp taller than the wheel area, e.g. 800 + 192 = 992 at density
			// 3.0.
			curveViewHeight += density * 64.0F;
			backgroundView.setScreenHeight(curveViewHeight);
			backgroundImage.setImageDrawable(backgroundView);
			setContentView(ll);
			super.setContextMenuView(ll);

			time = (TextView) curveLayout.findViewById(R.id.curve_ui_timecurve);
			TextView dayTV = (TextView) curveLayout.findViewById(R.id.curve_ui_daycurve);
			ImageView listIconLayout = (ImageView) curveLayout
					.findViewById(R.id.curve_ui_listmodecurve);
			ImageView info = (ImageView) curveLayout.findViewById(R.id.curve_ui_infocurve);
			ImageView lbuttonArrow = (ImageView) curveLayout
					.findViewById(R.id.curve_ui_leftarrowcurve);
			ImageView rbuttonArrow = (ImageView) curveLayout
					.findViewById(R.id.curve_ui_rightarrowcurve);
			curvelogo = (ImageView) curveLayout.findViewById(R.id.curve_ui_curveLogo);
			// The five-tap gesture on the logo is only attached when easterClick is false.
			if(!easterClick)
				curvelogo.setOnTouchListener(gestureListener);
			lbuttonArrow.setColorFilter(ThemeManager.getCustomColor("curve_arrow_color"));
			rbuttonArrow.setColorFilter(ThemeManager.getCustomColor("curve_arrow_color"));
			if (ApplicationController.isXXHighResolution) {
				curvelogo
						.setBackground(Utils
								.resizeToXXhdpi(
										context,
										Utils.getCustomDrawable(context,
												R.drawable.wheellogo)));
				info.setBackground(Utils.resizeToXXhdpi(context,
						Utils.getCustomDrawable(context, R.drawable.info2))); 
				listIconLayout.setBackground(Utils.resizeToXXhdpi(context,
						Utils.getCustomDrawable(context, R.drawable.list))); 
			} else {
				// Uses curveLogo, the same view as curvelogo, which was found by the same ID.
				curveLogo.setBackground(null);
				curveLogo.setImageDrawable(Utils.getCustomDrawable(context,
						R.drawable.wheellogo));
			}

			lbuttonArrow.bringToFront();
			rbuttonArrow.bringToFront();

			renewTime();
			SimpleDateFormat sdf = new SimpleDateFormat("EEEE");
			String dt = sdf.format(new Date());
			dayTV.setText("" + dt);

			listIconLayout.setOnClickListener(ButtonListener);
			info.setOnClickListener(ButtonListener);
			lbuttonArrow.setOnClickListener(ArrowListener);
			rbuttonArrow.setOnClickListener(ArrowListener);

			if (ApplicationController.isThemesEnabled
					&& context.getResources().getBoolean(R.bool.hideTitleShine))
				curveLayout.findViewById(R.id.curve_ui_barimage).setVisibility(View.INVISIBLE);
		}
	}
	@Override
	protected String getActivityName() {
		return getResources().getString(R.string.app_name)+" - Curve UI";
	}

	@Override
	public boolean isCoverflowSort(){
		return true;
	}

	/**
	 * Icon fallback order: the custom icon (primary when primaryUI is "curve", otherwise
	 * secondary), then the drawable mapped to the module ID, then links_wheel.
	 */
	private void loadCurveImages() {
		curveImages = new ArrayList<Drawable>();
		for (Module module : items) {
			Drawable image = Utils.getCustomDrawable(context,
					ApplicationController.primaryUI
							.equalsIgnoreCase("curve") ? module
							.getPrimaryicon() : module.getSecondaryicon());
			if (image == null)
				image = ContextCompat.getDrawable(context, getMenuIconDrawable(module.getId()));
			if (image == null) // all else
				image = ContextCompat.getDrawable(context, R.drawable.links_wheel);
			// Module 82 only gets a badge when the badge indicator is on; module 86 always gets
			// one.
			if (module.getId() == 82 && isBadgeIndicatorOn)
				image = Utils.addBadgeCountInBitmap(context, image, 18,
						R.color.badge_color);
			if(module.getId() == 86)
				image = Utils.addBadgeCountInBitmap(context, image, 18,
						R.color.badge_color,true);
			curveImages.add(image);
		}
	}
	private final View.OnClickListener ButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			if (v.getId() == R.id.curve_ui_infocurve) {
				switchToInfo();
			} else if (v.getId() == R.id.curve_ui_listmodecurve) {
				toggleUI();
			}
		}

	};

	private final View.OnClickListener ArrowListener = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			int pos = wheelUi.getSelectedItemPosition();
			int count = wheelUi.getCount();
			if (v.getId() == R.id.curve_ui_leftarrowcurve) {
				Log.e("ArrowListener", "left arrow click");
				// The selection stops at both ends of the list and does not wrap around.
				if (pos > 0 && count > 0) {
					wheelUi.setSelection(pos-1);
				}
			} else if (v.getId() == R.id.curve_ui_rightarrowcurve) {
				Log.e("ArrowListener", "right arrow click");
				if (pos < count-1 && count > 0) {
					wheelUi.setSelection(pos+1);
				}	
			}
		}
	};
	public class ImageAdapter extends BaseAdapter {

		public ImageAdapter() {
			// This computes a date one week back but never stores it.
			Calendar Cal = Calendar.getInstance();
			// one week back
			Cal.add(Calendar.DATE, -7);
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			// Both getItem and getItemId return the position, not the module.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			Module module = items.get(position);
			if (convertView == null) { // if it's not recycled, inflate a new one
				LayoutInflater inflater = LayoutInflater.from(context);
				convertView = inflater.inflate(R.layout.item_arc, parent,
						false);
			}
			ImageView iconImageView = (ImageView) convertView
					.findViewById(R.id.iv_grid_icon);
			ImageView notificationImageView = (ImageView) convertView
					.findViewById(R.id.iv_grid_notification);
			Drawable image = Utils.getCustomDrawable(context,
					module.getPrimaryicon());
			if (image == null)
				image = ContextCompat.getDrawable(context, getMenuIconDrawable(module.getId()));
			if (image == null) // remaining icons
				image = ContextCompat.getDrawable(context, R.drawable.links_wheel);
			SharedPreferences prefs = 
			context.getSharedPreferences("BulletinsPrefs", Context.MODE_PRIVATE);

			// Rows are recycled, so the dot is hidden first and only shown again below.
			notificationImageView.setVisibility(View.GONE);

			// A dot is shown when the module was updated after the stored "mid_<id>" read time (0
			// if never read). When it is not newer, the dot shows unless every bulletin has been
			// marked read.
			if(module.getLastUpdated() > 0 && getResources().getBoolean(R.bool.showBulletinBadge)){
				//If lastUpdated of module is greater than last time you read the app then show the dot
				if(module.getLastUpdated() - prefs.getLong("mid_"+ module.getId(),0) > 0)
					notificationImageView.setVisibility(View.VISIBLE);
				else{
					if(prefs.getBoolean("bulletins_all_read", false))
						notificationImageView.setVisibility(View.GONE);
					else
						notificationImageView.setVisibility(View.VISIBLE);
				}
			}
			else {
				// Badges are only added to modules without a lastUpdated value or when
				// showBulletinBadge is off. These badges use size 15, while loadCurveImages uses
				// 18.
				if(module.getId() == 82 && isBadgeIndicatorOn){
					image = Utils.addBadgeCountInBitmap(context, image, 15,
							R.color.badge_color);
				}
				if(module.getId() == 86){
					image = Utils.addBadgeCountInBitmap(context, image, 15,
							R.color.badge_color,true);
				}
			}
			iconImageView.setImageDrawable(image);
			return convertView;
		}
	}

	private int mCounter = 0;
	private final Handler mHandler = new Handler();

	private final Runnable mResetCounter = new Runnable() {
		@Override
		public void run() {
			mCounter = 0;
		}
	};
	View.OnTouchListener gestureListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View view, MotionEvent event) {
			final int action = MotionEventCompat.getActionMasked(event);
			switch(action)
			{
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
				{
					// The first tap starts a 3-second window. Five lifts or cancels inside it open
					// group chat: GroupListActivity when a uid is stored, otherwise GroupWelcome.
					// If the window runs out, the count resets to 0.
					if(mCounter == 0)
						mHandler.postDelayed(mResetCounter, 3 * 1000);
					mCounter++;
					if (mCounter == 5) {
						mHandler.removeCallbacks(mResetCounter);
						mCounter = 0;
						Intent intent = !TextUtils.isEmpty(DataManager.getInstance().getString("key_uid", null)) ? new Intent(CurveUiMainScreen.this, GroupListActivity.class) : new Intent(CurveUiMainScreen.this, GroupWelcome.class);
						startActivity(intent);
					}
					return true;
				}
			}
			// Every touch is consumed, so the logo receives no other click handling.
			return true;
		}
	};
}
