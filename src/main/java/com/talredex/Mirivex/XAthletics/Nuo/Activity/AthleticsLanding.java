/*
 * Builds the athletics landing screen: a logo and background, an optional row of social icons, and
 * a curved list of sub-module rows whose taps open other screens. onCreate picks module-specific
 * drawables and theme color names from mID and string resources. Each onResume calls retreiveFeed,
 * which downloads the category feed for the current campus or reuses parsed categories when the
 * campus has not changed. setList rebuilds every view from SubModuleData. Campus state
 * (currentCampusId, previousCampus, index, startCampusIndex) is shared by the feed request, the
 * campus chooser result and the campus-numbered graphics.
 */
package com.talredex.Mirivex.XAthletics.Nuo.Activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.talredex.Mirivex.R;
import com.talredex.Mirivex.Admissions.Counselor.Activity.FindCounselor;
import com.talredex.Mirivex.ApplicationController.ApplicationController;
import com.talredex.Mirivex.FeedDownloader.BasicNameValuePair;
import com.talredex.Mirivex.FeedDownloader.DownloadOrRetreiveTask;
import com.talredex.Mirivex.FeedDownloader.NameValuePair;
import com.talredex.Mirivex.HtmlReferences.Activity.HtmlReferencesActivity;
import com.talredex.Mirivex.SubModuleConfig.Activity.AbstractFramedSubModule;
import com.talredex.Mirivex.SubModuleConfig.Model.SubModuleData;
import com.talredex.Mirivex.SubModuleConfig.Model.SubModuleData.SubModule;
import com.talredex.Mirivex.ThemeManager.ThemeManager;
import com.talredex.Mirivex.UI.CurvedList.CurvedListAdapter;
import com.talredex.Mirivex.UI.CurvedList.CurvedListItem;
import com.talredex.Mirivex.Utils.Utils;
import com.talredex.Mirivex.XAthletics.Activity.Athletics;
import com.talredex.Mirivex.XAthletics.Activity.AthleticsCampusChooser;
import com.talredex.Mirivex.XAthletics.Activity.SportsHeadlines;
import com.talredex.Mirivex.XAthletics.Model.Campus;
import com.talredex.Mirivex.XAthletics.Parser.CategoryFeedParser;
import com.talredex.Mirivex.calculator.activity.PFT_Calculator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AthleticsLanding extends AbstractFramedSubModule
{
  /**
   * Module ID from the launching intent. The value 2 matches getDefaultParam and keeps the plain
   * asset names; any other value selects assets and color names carrying the ID.
   */
  private int                            mID;
  /**
   * Enabled "topnav" sub-modules. They are passed as a parcelable list extra to screens opened
   * from list rows.
   */
  private final ArrayList<SubModule>     topNav         = new ArrayList<SubModule>();
  /**
   * Sub-modules in the "social" group. Filled only while empty, so setList clears it before each
   * rebuild.
   */
  private final List<SubModule>          socialItems    = new ArrayList<SubModule>();
  private LinearLayout                   socialLayout;
  private RelativeLayout                 background;
  private ImageView                      logo;
  private static final String            TOPNAV_GROUP_ID   = "topnav";
  private static final String            SOCIAL_GROUP_ID   = "social";
  private static final String            LIST_GROUP_ID     = "list";
  private LinearLayout                   listLayout;
  /**
   * Links each list row item back to its sub-module so a click on a row can be routed. It is
   * cleared at the start of every list build.
   */
  private final Map<CurvedListItem,SubModule> listMap       = new HashMap<CurvedListItem,SubModule>();
  /**
   * Set when the feed has too few social or list entries. In that case social sub-modules are
   * shown as list rows. Nothing in this class sets it back to false.
   */
  private boolean                        useListElement;
  private ScrollView                     scrollView;
  private CategoryFeedParser             categoryFeedParser;
  private DownloadOrRetreiveTask                downloadTask;
  /**
   * Sent as the request code to the campus chooser. onActivityResult compares it with the result
   * code, so the chooser has to return this same value as its result.
   */
  private static final int               REQUEST_ATHLETICS_CHOOSER = 1001;
  private int                            catCount;
  private ArrayList<CurvedListItem> curvedListItems;
  private boolean                        useMultiGraphics;
  /**
   * Offset of the current campus from the smallest campus ID. It is used as a suffix on graphic
   * names; for example, campus IDs 10 to 12 with current campus 12 give index 2 and
   * "athleticstoprow2".
   */
  private int                            index          = 0;
  private String                         selectedCampusID;
  /**
   * Slots 0 to 2 hold the top, middle and bottom row drawables, and slots 3 and 4 hold the title
   * and subtitle colors. onCreate and loadLogoResources overwrite these slots.
   */
  protected int[]                        resources      = new int[] {R.drawable.toprow,
      R.drawable.middlerow, R.drawable.bottomrow, R.color.curvedlist_row_title_color,
      R.color.black                  };
  /**
   * Theme color names handed to CurvedListAdapter in a fixed order: title, subtitle, row, arrow,
   * outline.
   */
  protected String[]                     colorresources = new String[] {"black", "black", "black",
      "black", "black"         };
  /**
   * Default list-row icons keyed by sub-module code identifier. "athletics_default" is the
   * fallback for unknown keys.
   */
  protected HashMap<String,Drawable>     icons          = new HashMap<String,Drawable>();
  protected HashMap<String,Drawable>     socialIcons    = new HashMap<String,Drawable>();
  /**
   * Code identifiers whose rows open a fixed activity class with the shared athletics extras.
   */
  protected HashMap<String,Class> activites      = new HashMap<String,Class>();
  /**
   * An empty string or "none" means no campus is chosen. previousCampus records which campus the
   * cached categories belong to.
   */
  private String                         currentCampusId = "";
  private String                         previousCampus = "";
  /**
   * Smallest numeric campus ID seen so far. Zero means none has been seen yet.
   */
  private int                            startCampusIndex = 0;
  private int                            curCampusId = 0;
  /**
   * The tag of each social icon is its SubModule, set in setupSocialElements.
   */
  private final View.OnClickListener     socialElementClickListener = new View.OnClickListener() {

    @Override
    public void onClick(View view) {
      SubModule sm = (SubModule) view.getTag();
      Intent intent = parseItemClick(sm);
      intent.putExtra("SubModuleID", sm.getSubModuleID());
      startActivityForResult(intent, 0);
      ApplicationController.sendTrackerEvent("Selected Social Media", getActivityTitle().toString(), sm.getTitle(), 0);
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState)
      {
    super.onCreate(savedInstanceState);
    setContentPane(R.layout.xathletics_nuo_athleticslanding_main);
    // getExtras() returns null when the intent has no extras, so the launching intent must carry a
    // bundle. If "ModuleID" is missing, getInt yields 0, which is handled like any other
    // non-default module.
    mID = getIntent().getExtras().getInt("ModuleID");

    scrollView = findViewById(R.id.xathletics_landing_scrollView);
    // Hidden until setList has filled it. At that point the progress bar is hidden and the scroll
    // view is shown.
    scrollView.setVisibility(View.INVISIBLE);

    // content elements
    socialLayout = findViewById(R.id.xathletics_landing_sociallayout);

    // background elements
    logo = findViewById(R.id.xathletics_landing_logo);
    background = findViewById(R.id.xathletics_landing_mainlayout);
    // On extra-high-resolution screens the default logo is resized first. A module-specific logo
    // found below then replaces it.
    if (ApplicationController.isXXHighResolution)
    {
      logo.setImageDrawable(Utils.resizeToXXhdpi(context,
          Utils.getCustomDrawable(context, R.drawable.athleticslogo)));
      
    }
    // For example, mID 5 looks up "athleticslogo_5" and "athleticsbackground_5". Each one is
    // applied only if the lookup returns a drawable.
    if(mID != 2)
    {
      Drawable logoDrawable = Utils.getCustomDrawable(context, "athleticslogo_"+mID);
      if(logoDrawable != null)
      {
        logo.setImageDrawable(Utils.resizeToXXhdpi(context, logoDrawable));
      }
      
      Drawable backGroundDrawable = Utils.getCustomDrawable(context, "athleticsbackground_"+mID);
      if(backGroundDrawable != null)
      {
        findViewById(R.id.xathletics_landing_mainlayout).setBackground(Utils.resizeToXXhdpi(context,backGroundDrawable));
      }
    }
    // Row drawables change only when default rows are turned off. If both the admissions and
    // library flags are "true", they cancel out and the athletics rows are used.
    if (getResources().getString(R.string.useDefaultRows_Athletics).equals("false"))
        {
      boolean useAdmissions = getResources().getString(R.string.useAdmissionsRows_Athletics)
          .equals("true");
      boolean useLibrary = getResources().getString(R.string.useLibraryRows_Athletics)
          .equals("true");
      
      if (useAdmissions && useLibrary) {
        useAdmissions = useLibrary = false;
      }
      
      resources[0] = useAdmissions ? R.drawable.admistoprow
          : useLibrary ? R.drawable.librarytoprow : R.drawable.athleticstoprow;
      resources[1] = useAdmissions ? R.drawable.admismiddlerow
          : useLibrary ? R.drawable.librarymiddlerow : R.drawable.athleticsmiddlerow;
      resources[2] = useAdmissions ? R.drawable.admisbottomrow
          : useLibrary ? R.drawable.librarybottomrow : R.drawable.athleticsbottomrow;
    }
    // The title and subtitle color slots are set to the athletics colors whichever row set was
    // chosen.
    resources[3] = R.color.athleticslist_title_color;
    resources[4] = R.color.athleticslist_subtitle_color;

    colorresources[0] = "athleticslist_title_color";
    colorresources[1] = "athleticslist_subtitle_color";
    colorresources[2] = "athleticslist_row_color";
    colorresources[3] = "athleticslist_arrow_color";
    colorresources[4] = "athleticslist_outline_color";

    // The module ID is prepended without a separator; for example, mID 5 gives
    // "5athleticslist_title_color".
    if(mID != 2) {
      colorresources[0] = mID + "athleticslist_title_color";
      colorresources[1] = mID + "athleticslist_subtitle_color";
      colorresources[2] = mID + "athleticslist_row_color";
      colorresources[3] = mID + "athleticslist_arrow_color";
      colorresources[4] = mID + "athleticslist_outline_color";
    }
    categoryFeedParser = new CategoryFeedParser();
    
    useMultiGraphics = getResources().getBoolean(R.bool.useMultiCampusGraphics);
    setActivityTitle(title);
    setListIcons();
    setSocialIcons();
    setActivities();
      }
  
  /**
   * Loads the default icons used by setupListElements. Headlines-style keys get specific
   * drawables, and both "athletics_events" and "athletics_combinedsched" share the event icon.
   */
  void setListIcons()
  {
    //add to icons hashmap
    icons.put("athletics_headlines", Utils.getDrawable(context, null, R.drawable.news_row_thumb));
    icons.put("athletics_sports", Utils.getDrawable(context, null, R.drawable.sports));
    icons.put("athletics_events", Utils.getDrawable(context, null, R.drawable.eventicon));
    icons.put("subfeature_fanzone", Utils.getDrawable(context, null, R.drawable.fanzone));
    icons.put("subfeature_tickets", Utils.getDrawable(context, null, R.drawable.tickets));
    icons.put("athletics_combinedsched", Utils.getDrawable(context, null, R.drawable.eventicon));
    icons.put("athletics_blog", Utils.getDrawable(context, null, R.drawable.athletics_blog));
    icons.put("athletics_default", Utils.getDrawable(context, null, R.drawable.linksicon));
    
    
  }
  
  /**
   * Icons for social sub-modules. setupSocialElements falls back to the YouTube entry for any code
   * identifier not listed here.
   */
  void setSocialIcons()
  {
    socialIcons.put("athletics_facebook", Utils.getDrawable(context, null, R.drawable.facebookicon));
    socialIcons.put("athletics_twitter", Utils.getDrawable(context, null, R.drawable.twittericon));
    socialIcons.put("athletics_flickr", Utils.getDrawable(context, null, R.drawable.flickricon));
    socialIcons.put("athletics_youtube", Utils.getDrawable(context, null, R.drawable.youtubeicon));
    socialIcons.put("athletics_pinterest", Utils.getDrawable(context, null, R.drawable.pinteresticon));
    socialIcons.put("athletics_instagram", Utils.getDrawable(context, null, R.drawable.instagram_icon));

  }
  
  /**
   * Each entry is the class that getCustomClasses returns for the key, with the listed class
   * passed as its second argument. Rows whose code identifier appears here take the first branch
   * of the list click handler.
   */
  void setActivities()
  {
    ApplicationController ac = (ApplicationController)getApplication();

    activites.put("athletics_headlines", ac.getCustomClasses("athletics_headlines", SportsHeadlines.class));
    activites.put("athletics_directions", ac.getCustomClasses("athletics_directions", AthleticsDirections.class));
    activites.put("athletics_combinedsched", ac.getCustomClasses("athletics_combinedsched", SportsSchedule.class));
    
    activites.put("submodule_pftcalculator", ac.getCustomClasses("submodule_pftcalculator", PFT_Calculator.class));
  }
  
  
  @Override
  protected void onResume()
  {
    super.onResume();
    // Runs on every resume, including the return from the campus chooser. That is how a campus
    // picked in onActivityResult reaches the feed request.
    retreiveFeed();
  }
  
  /**
   * A campus change clears the cached categories, which forces a new download. Otherwise existing
   * categories are reused by calling onFeedRetrevied(200) directly, without a network request.
   */
  void retreiveFeed() {
    progressBar.setVisibility(View.VISIBLE);
    String url;
    if(!previousCampus.equals(currentCampusId)){
      previousCampus = currentCampusId;
      categoryFeedParser.getCategories().clear();
    }
    // The campus ID is sent as the "CampusId" argument only when it is set and not "none".
    // Otherwise the unfiltered feed URL is built.
    if (currentCampusId != null && currentCampusId.length() > 0 && !currentCampusId.equals("none")) {
    List<NameValuePair> args = new ArrayList<NameValuePair>();
    args.add(new BasicNameValuePair("CampusId", currentCampusId));
    url = Utils.buildFeedUrl(this, R.string.athleticsCategoryFeed, args);
      // With themes disabled, the campus-numbered row, logo and background graphics are applied
      // before the feed arrives.
      if(!ApplicationController.isThemesEnabled) {
        loadLogoResources(index);
      }
    } else {
      url = Utils.buildFeedUrl(this, R.string.athleticsCategoryFeed);
 
    }
    if (categoryFeedParser.getCategories().size() == 0) {
		// A fresh parser is created for each download. The task caches results under "Athletics_"
		// plus the campus ID, so each campus has its own cache entry.
		categoryFeedParser = new CategoryFeedParser();
		downloadTask = new DownloadOrRetreiveTask(this,
          "Athletics_" + currentCampusId,
          null,
          url,
          categoryFeedParser,
          false, this);
      downloadTask.execute();
	}
	else {
		onFeedRetrevied(200);
	}
  }

  /**
   * Resolves drawables by name, adding tempIndex as a suffix only when it is positive. For
   * example, index 2 gives "athleticsmiddlerow2", while 0 or a negative index uses the plain name.
   * getIdentifier returns 0 when no drawable has that name.
   */
  private void loadLogoResources(int tempIndex) {
    if (!useMultiGraphics) {
      // Without multi-campus graphics, every campus uses the unsuffixed drawables.
      tempIndex = 0;
    }
    int id = getResources().getIdentifier("athleticstoprow" + (tempIndex > 0 ? tempIndex : ""), "drawable",
        getApplicationContext().getPackageName());
    resources[0] = id;
    id = getResources().getIdentifier("athleticsmiddlerow" + (tempIndex > 0 ? tempIndex : ""), "drawable",
        getApplicationContext().getPackageName());
    resources[1] = id;
    id = getResources().getIdentifier(
        "athleticsbottomrow" + (tempIndex > 0 ? tempIndex : ""), "drawable",
        getApplicationContext().getPackageName());
    resources[2] = id;
    id = getResources().getIdentifier(
        "athleticslogo" + (tempIndex > 0 ? tempIndex : ""), "drawable",
        getApplicationContext().getPackageName());
    // On extra-high-resolution screens the logo is set as the view background. Otherwise it is set
    // as the image, and only when no custom "athleticslogo.png" exists.
    if(ApplicationController.isXXHighResolution)
    {
      logo.setBackground(Utils.resizeToXXhdpi(context, id));
    }
    else {
      if(Utils.getCustomDrawable(context,"athleticslogo.png") == null) {
        logo.setImageResource(id);
      }}
    id = getResources().getIdentifier(
        "athleticsbackground" + (tempIndex > 0 ? tempIndex : ""), "drawable",
        getApplicationContext().getPackageName());
    // A custom "athleticsbackground.png" takes precedence over the campus-numbered background
    // resource.
    if(Utils.getCustomDrawable(context,"athleticsbackground.png") == null) {
    background.setBackgroundResource(id);
    }
    else {
      background.setBackground(Utils.getCustomDrawable(context,"athleticsbackground.png"));
    }

  }
  @Override
  protected String getDefaultTitle()
  {
    return getResources().getString(R.string.athletics);
  }

  @Override
  protected String getDefaultParam() 
  {
    // Matches the value 2 that onCreate treats as the default module ID.
    return "2";
  }
  
  /**
   * Rebuilds the whole screen from the parsed data. It works out the campus offset, resets the
   * social row and top-nav list, builds the rows, then shows the scroll view and hides the
   * progress bar.
   */
  @Override
  protected void setList(final SubModuleData data) {
		scrollView.removeAllViews();
		// Converts dip to pixels; at density 2.0 these give 20, 40 and 80 px.
		final int PADDING_TOP_BOTTOM = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 10, getResources()
						.getDisplayMetrics());
	    final int PADDING_LR = (int) TypedValue.applyDimension(
	        TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
	    final int BOTTOM_PADDING = (int) TypedValue.applyDimension(
	        TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics());

	    // Finds the smallest numeric campus ID, so campus IDs must parse as integers or parseInt
	    // throws. For example, IDs "12", "10", "11" with current campus 11 give startCampusIndex
	    // 10 and index 1.
	    if (data.hasCampuses()) {
	      catCount = data.getCampusList().size();
          for (Campus campus : data.getCampusList()) {
            if (startCampusIndex == 0) {
              startCampusIndex = Integer.parseInt(campus.getCampusID());
            }
            if (Integer.parseInt(campus.getCampusID()) < startCampusIndex) {
              startCampusIndex = Integer.parseInt(campus.getCampusID());
            }
          }
        curCampusId = data.getCurCampus();
        currentCampusId = curCampusId + "";
        index = curCampusId - startCampusIndex;


        }
    // A non-zero current campus recomputes index even when the data has no campus list, using
    // whatever startCampusIndex already holds.
    if (data.getCurCampus() != 0) {
      index =  data.getCurCampus() - startCampusIndex;
      if(!ApplicationController.isThemesEnabled) {
        loadLogoResources(index);
      }
    }
	    
	    // The lists and the social layout are reused across calls, so they are emptied before
	    // being rebuilt. Both setupSocialElements and setupTopNavElements fill their lists only
	    // when empty.
	    socialItems.clear();
	    socialLayout.removeAllViews();
	    topNav.clear();
	    
	    listLayout = new LinearLayout(this);
	    listLayout.setOrientation(LinearLayout.VERTICAL);
	    listLayout.setLayoutParams(new LayoutParams(
			LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	    final LinearLayout bottomLL = new LinearLayout(this);
	    bottomLL.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
	    		BOTTOM_PADDING));
	    if(!ApplicationController.isThemesEnabled) {
	      loadLogoResources(index);
      }
	    setupTopNavElements(data);
	    
		// The social row is built only when there are at least 3 social and at least 3 list
		// sub-modules. For example, 2 social and 5 list entries turn on list mode, and the social
		// entries become list rows.
		if (data.getSocialModuleSize() >= 3
				&& data.getListModuleSize() >= 3) {
			setupSocialElements(data);
		} else {
			useListElement = true;
		}

		setupListElements(data, useListElement);

		LinearLayout scrollViewLayout = new LinearLayout(this);
		scrollViewLayout.setOrientation(LinearLayout.VERTICAL);
		scrollViewLayout.setHorizontalGravity(Gravity.CENTER_HORIZONTAL);
		scrollViewLayout
				.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
						LayoutParams.WRAP_CONTENT));
		listLayout.setPadding(PADDING_LR, PADDING_TOP_BOTTOM, PADDING_LR, 0);
		
		
		// The social layout is made visible even when no icons were added to it.
		socialLayout.setVisibility(View.VISIBLE);
		scrollViewLayout.addView(listLayout);
		scrollViewLayout.addView(bottomLL);
		// The "Campuses" forward button is shown only when the feed lists more than one campus.
		if(categoryFeedParser.getCampuses() != null && categoryFeedParser.getCampuses().size() > 1){
        forwardTextView.setText("Campuses");
        forwardTextView.setVisibility(TextView.VISIBLE);
        forwardButton.setVisibility(ImageView.VISIBLE);
		}
		scrollView.addView(scrollViewLayout);
		scrollView.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.GONE);
		
		// Accessibility
		if (ApplicationController.isAccessibilityEnabled()) {
			Utils.enableFocusToLayoutItems(socialLayout);
			// Focus moves between the top bar and the social icons if there
			// are any, otherwise between the top bar and the list items
			if (!socialItems.isEmpty()) {
				getFocusFlowToContent(
						socialLayout.getChildAt(socialLayout.getChildCount() - 1).getId(),
						listLayout.getChildAt(0).getId());
				socialLayout.getChildAt(0).setNextFocusLeftId(
						R.id.common_topbar_leftarrow);
			}

			// When the Campuses button is visible, left and up focus from the first content item
			// lead to it, and down focus from the top-bar right arrow leads back to that item.
			if (forwardTextView.getVisibility() == View.VISIBLE) {
				(!socialItems.isEmpty() ? socialLayout : listLayout).getChildAt(0).setNextFocusLeftId(
						R.id.common_topbar_righttext);
				(!socialItems.isEmpty() ? socialLayout : listLayout).getChildAt(0).setNextFocusUpId(
						R.id.common_topbar_righttext);
				findViewById(R.id.common_topbar_rightarrow).setNextFocusDownId(
						(!socialItems.isEmpty() ? socialLayout : listLayout).getChildAt(0).getId());
			}
		}
	}

    /**
     * Runs only while socialItems is empty. It adds one tinted icon per social sub-module to
     * socialLayout, in feed order.
     */
    private void setupSocialElements(final SubModuleData data) {
        if (socialItems.isEmpty()) {
          for (SubModule sm : data.getSubModules()) {
            if (sm.getGroup().equals(SOCIAL_GROUP_ID)) {
              socialItems.add(sm);
            }
          }

          // build Social Elements
          final int PADDING_SIZE = Utils.dipConverter(context, 10);
          // Half of the 10 dip spacing; for example, 30 px gives 15 px of inner padding on each
          // side.
          final int UNIT_5 = PADDING_SIZE >> 1;
          LinearLayout.LayoutParams params;
          for (int i = 0; i < socialItems.size(); i++) {
            final ImageView iv = new ImageView(this);
            params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.setMargins(PADDING_SIZE, 0, 0, 0);
            iv.setLayoutParams(params);
            // The icon is keyed by the code identifier, whatever the campus. Unknown keys fall back
            // to the YouTube icon.
            String key = socialItems.get(i).getCodeIdentifier();
            iv.setBackground(ContextCompat.getDrawable(context, R.drawable.athleticsiconbg));
            iv.setPadding(UNIT_5, UNIT_5, UNIT_5, UNIT_5);

            Drawable d = socialIcons.containsKey(key) ? socialIcons.get(key)
                : socialIcons.get("athletics_youtube");
            // A custom drawable named by the sub-module's image name overrides the built-in icon.
            Drawable customDrawable = Utils.getCustomDrawable(context, socialItems.get(i).getImageName());
            if (customDrawable!= null) {
              d = customDrawable;
            }
            iv.setImageDrawable(d);
            int color = ThemeManager.getCustomColor("athletics_social_bg_color");
            // The shared icon background is tinted with the theme's social color. SRC_ATOP keeps
            // the drawable's shape and replaces its color.
            iv.getBackground().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            iv.setTag(socialItems.get(i));
            iv.setOnClickListener(socialElementClickListener);
            iv.setContentDescription(socialItems.get(i).getTitle());
            // The image name is also loaded through Glide as a bitmap. If that load succeeds, it
            // replaces the icon set above; if it fails, onResourceReady is not called and the
            // earlier icon stays.
            Glide.with(iv.getContext())
                .load(socialItems.get(i).getImageName()).asBitmap()
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .into(new SimpleTarget<Bitmap>(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL) {
                  @Override
                  public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                    iv.setBackground(ContextCompat.getDrawable(context, R.drawable.athleticsiconbg));
                    iv.setPadding(UNIT_5, UNIT_5, UNIT_5, UNIT_5);
                    BitmapDrawable drawable = new BitmapDrawable(iv.getResources(), resource);
                    iv.setImageDrawable(drawable);
                  }
                });
            socialLayout.addView(iv);
            // Social icon IDs start at 100, which keeps them apart from list row IDs, which start
            // at 0.
            socialLayout.getChildAt(i).setId(i + 100);
          }
        }
      }

  /**
   * Turns sub-modules into curved list rows. A row is created for each "list" entry, or for every
   * entry in list mode, always skipping "topnav" entries.
   */
  private void setupListElements(final SubModuleData data, final boolean useListElement) {
    curvedListItems = new ArrayList<CurvedListItem>();
    listMap.clear();

    // build list items
    try {
      for (SubModule sm : data.getSubModules()) {
        if (sm.getGroup().equals(LIST_GROUP_ID) || useListElement) {
          if (sm.getGroup().equals(TOPNAV_GROUP_ID)) {
            continue;

          }
          final CurvedListItem item = new CurvedListItem();
          item.setIcon(ContextCompat.getDrawable(context, getDefaultIcon(sm.getCodeSegmentID())));
          item.setTitle(sm.getTitle());
          String key = sm.getCodeIdentifier();
          // Icon priority: the icons map first, then the social icons (only in list mode),
          // otherwise the default links icon. A custom image found below wins over all of these.
          if(icons.containsKey(key))
          {
        	  item.setIcon(icons.get(key));
          }
          else if(useListElement && socialIcons.containsKey(key))
          {
        	  item.setIcon(socialIcons.get(key));
          }
          else {
        	  item.setIcon(icons.get("athletics_default"));
          }

          Drawable d = Utils.getCustomDrawable(context, sm.getImageName());
          if (d != null) {
        	  item.setIcon(d);
          }

          curvedListItems.add(item);
          listMap.put(item, sm);
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    // instantiate adapter with the list items and row colours
    final CurvedListAdapter adapter = new CurvedListAdapter(this,
        curvedListItems, colorresources, true);

    // Each row view is built with no reusable view. Its tag is the row position, which the click
    // handler uses to find the item and then its sub-module.
    for (int i = 0; i < adapter.getCount(); i++) {
		
		final View v = adapter.getView(i, null, null);
		v.setTag(i);
		v.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				SubModule sm = listMap.get(curvedListItems.get((Integer) view
						.getTag()));
				// Dispatch order: the activites map first, then code identifiers containing
				// "admissions_find", "htmlreferences" or "athletics_sports" (ignoring case), then
				// PDF feed URLs, and finally parseItemClick.
				if (activites.containsKey(sm.getCodeIdentifier())) {
					Intent intent = new Intent(AthleticsLanding.this, activites.get(sm
									.getCodeIdentifier()));
					intent.putExtra("athleticslanding", true);
					intent.putExtra("GameName", sm.getTitle().trim());
					intent.putExtra("Title", sm.getTitle().trim());
					// Combined schedule gets an empty sport ID, directions gets the directions
					// feed URL, and all other mapped screens get the top-nav list.
					if (sm.getCodeIdentifier().equalsIgnoreCase(
							"athletics_combinedsched")) {
						intent.putExtra("SportID", "");
					} else if (sm.getCodeIdentifier().equalsIgnoreCase(
							"athletics_directions")) {
						intent.putExtra(
								"feedUrl",
								Utils.buildFeedUrl(context,
										R.string.athleticsdirections));
					} else {
						intent.putParcelableArrayListExtra("topNavModules",
								topNav);
					}
					// An empty currentCampusId passes this check, so the extra is sent as an empty
					// string when no campus has been set.
					if (currentCampusId != null && !currentCampusId.equals("none")) {
						intent.putExtra("athleticsCampusID", currentCampusId);
					}
					startActivityForResult(intent, 0);
				
				} else if (sm.getCodeIdentifier().toLowerCase()
						.contains("admissions_find")) {
					Intent intent = new Intent(context, FindCounselor.class);
					intent.putExtra("Title", sm.getTitle());
					intent.putExtra("ModuleID", mID);
					intent.putExtra("SubModuleID", sm.getSubModuleID());
					startActivityForResult(intent, 0);
				} else if (sm.getCodeIdentifier().toLowerCase()
						.contains("htmlreferences")) {
					Intent intent = new Intent(context, HtmlReferencesActivity.class);
					intent.putExtra("Title", sm.getTitle());
					intent.putExtra("ModuleID", mID);
					intent.putExtra("SubModuleID", sm.getSubModuleID());
					intent.putExtra("Url", sm.getFeedURL());
					startActivityForResult(intent, 0);
				}
				else if (sm.getCodeIdentifier().toLowerCase()
						.contains("athletics_sports")) {
					Intent intent = new Intent(context, Athletics.class);
					intent.putExtra("Title", sm.getTitle());
					intent.putExtra("ModuleID", mID);
					intent.putExtra("SubModuleID", sm.getSubModuleID());
					if (currentCampusId != null && !currentCampusId.equals("none")) {
						intent.putExtra("athleticsCampusID", currentCampusId);
					}
					startActivityForResult(intent, 0);
				}
					else if (isPdf(sm.getFeedURL(), false)) {
					// PDF feeds are downloaded rather than opened in an activity.
					Utils.downloadPdf(context, sm.getFeedURL());
				}
				 else {
					Intent intent = parseItemClick(sm);
					intent.putExtra("SubModuleID", sm.getSubModuleID());
					intent.putExtra("ModuleID", mID);
					if (currentCampusId != null && !currentCampusId.equals("none")) {
						intent.putExtra("athleticsCampusID", currentCampusId);
					}
					startActivityForResult(intent, 0);
				}
				// A tracker event is sent for every branch, including the PDF download.
				ApplicationController.sendTrackerEvent("Selected " + sm.getTitle(), getActivityTitle().toString(), sm.getTitle(), 0);
			}
			
		});
		
		this.listLayout.addView(v);
		// Row IDs equal their positions and are used as targets for the focus chaining above.
		this.listLayout.getChildAt(i).setId(i);
	}
	Utils.enableFocusToLayoutItems(listLayout);
	// Only for a non-empty list, right focus from the last row is routed with
	// setFocusFlowRightToBB.
	if(!adapter.isEmpty())
	{
		setFocusFlowRightToBB(listLayout.getChildAt(adapter.getCount()-1),
					listLayout.getChildAt(adapter.getCount()-1).getId());
	}
	}
  
  /**
   * Collects enabled "topnav" sub-modules only while the list is empty. setList clears the list
   * first, so each data set replaces the previous one.
   */
  private void setupTopNavElements(final SubModuleData data) {
	  if(topNav.isEmpty()) {
	        for (SubModule sm : data.getSubModules()) {
	          if (sm.getGroup().equals(TOPNAV_GROUP_ID)
	              && sm.isEnabled()) {
	            topNav.add(sm);
	          }
	        }
	      }
  }
  
  
  @Override
  protected void onForwardButtonPressed(final View view) {
    final Intent intent = new Intent(AthleticsLanding.this, AthleticsCampusChooser.class);
    // The chooser receives the campus list parsed with the current categories.
    intent.putParcelableArrayListExtra("campuses", categoryFeedParser.getCampuses());
    startActivityForResult(intent, REQUEST_ATHLETICS_CHOOSER);
  }
  
  /**
   * Handles the chooser's return. The chosen campus is read from the "u360prefs" preferences,
   * defaulting to "none".
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent)
  {
    super.onActivityResult(requestCode, resultCode, intent);
    if (resultCode == REQUEST_ATHLETICS_CHOOSER) {
      Log.d("AthleticsLanding", "in result chooser " );
      SharedPreferences prefs = context.getSharedPreferences("u360prefs",Context.MODE_PRIVATE);
      selectedCampusID = prefs.getString("athleticsCampusID", "none");
      // For example, startCampusIndex 10 and a chosen campus "12" give index 2. Because onResume
      // follows this callback, retreiveFeed then sees previousCampus differ, clears the cached
      // categories and downloads the feed for campus 12.
      if(!selectedCampusID.equals("none") && !previousCampus.equals(selectedCampusID)){
          index =  Integer.parseInt(selectedCampusID) - startCampusIndex;
          currentCampusId = selectedCampusID;
          setCampusId(currentCampusId);
          feedParser = null;
      }
    }
  }
}
