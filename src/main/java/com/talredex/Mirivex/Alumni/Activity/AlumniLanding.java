/*
 * Builds the alumni landing screen: a header image, an optional strip of social-media icons, and
 * the alumni submodules shown as either a grid or a vertical list of rows. onCreate picks the
 * header and background, sets up grid focus and list colours, and fills two icon maps keyed by
 * submodule code identifier. setList then receives the submodule data, decides whether the social
 * strip appears, and calls setupListElements and setupSocialElements, which read those maps.
 * curvedListItems and listMap are shared with the click listeners: a grid position or row tag
 * indexes curvedListItems, and listMap turns that item back into its submodule so the matching
 * screen can be launched.
 */
package com.talredex.Mirivex.Alumni.Activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.core.content.ContextCompat;

import com.talredex.Mirivex.ApplicationController.ApplicationController;
import com.talredex.Mirivex.Call.ActivityDirectCall;
import com.talredex.Mirivex.HtmlReferences.Activity.HtmlReferencesActivity;
import com.talredex.Mirivex.R;
import com.talredex.Mirivex.SubModuleConfig.Activity.AbstractFramedSubModule;
import com.talredex.Mirivex.SubModuleConfig.Model.SubModuleData;
import com.talredex.Mirivex.UI.CurvedList.CurvedListAdapter;
import com.talredex.Mirivex.UI.CurvedList.CurvedListItem;
import com.talredex.Mirivex.UI.GridViewAdapter;
import com.talredex.Mirivex.Utils.Utils;
import com.talredex.Mirivex.XMultimedia.Activity.Photostream;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AlumniLanding extends AbstractFramedSubModule {

    /**
     * Compared with SubModule.getGroup() to sort submodules into the list or the social strip.
     */
    private static final String LIST_GROUP_ID = "list";
    private static final String SOCIAL_GROUP_ID = "social";
    private ScrollView scrollView;
    private GridView gridView;
    /**
     * Keys are submodule code identifiers. setupListElements uses the "alumni_links" entry as the
     * fallback icon when an identifier has no entry.
     */
    protected HashMap<String, Drawable> icons = new HashMap<String, Drawable>();
    /**
     * Keyed by code identifier. An identifier with no entry gives a null drawable, so its social
     * ImageView shows no image.
     */
    protected HashMap<String, Drawable> socialIcons = new HashMap<>();
    /**
     * Read from a boolean resource. True builds scrollable rows in listLayout, and false fills
     * gridView through a GridViewAdapter.
     */
    private boolean showList;
    /**
     * Rebuilt on each setupListElements call. Its order is the grid's item order and the row index
     * stored in each row's tag.
     */
    private ArrayList<CurvedListItem> curvedListItems;
    /**
     * Lookups use the same CurvedListItem objects that are stored in curvedListItems, so a
     * position resolves back to its submodule.
     */
    private Map<CurvedListItem, SubModuleData.SubModule> listMap = new HashMap<CurvedListItem, SubModuleData.SubModule>();
    private LinearLayout menuLayoutContainer;
    private LinearLayout listLayout;
    /**
     * Passed to CurvedListAdapter. onCreate overwrites slots 0 to 4 with colour names, and slot 5
     * keeps "black".
     */
    protected String[] colorresources = { "black", "black", "black", "black", "black", "black" };
    /**
     * Filled once. setupSocialElements does nothing when this list already holds items.
     */
    private List<SubModuleData.SubModule> socialItems = new ArrayList<SubModuleData.SubModule>();
    private LinearLayout socialLayout;
    private int mID;
    /**
     * Only setList assigns this, setting it to true in its else branch. Once true it stays true
     * for the activity's life, and setupListElements then ignores groups.
     */
    private boolean useGridElement;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentPane(R.layout.alumni_alumnilanding_main);
        // getExtras() returns null when the intent carries no extras, which makes this line throw.
        // A missing "ModuleID" key gives 0.
        mID = getIntent().getExtras().getInt("ModuleID");

        socialLayout = (LinearLayout) findViewById(R.id.alumni_landing_main_socialLayout);
        menuLayoutContainer = (LinearLayout) findViewById(R.id.alumni_landing_listlayout);
        scrollView = (ScrollView) findViewById(R.id.alumni_landing_scrollView);

        // This resource flag chooses list mode or grid mode for setupListElements and setList.
        showList = context.getResources().getBoolean(R.bool.showAlumniList);
        ImageView alumniheader = findViewById(R.id.alumni_landing_main_headerimage);
        // The default header is replaced by a resized copy only on XX high-resolution devices.
        if (ApplicationController.isXXHighResolution) {
            Drawable drawable = Utils.getCustomDrawable(context, R.drawable.alumniheader);
            drawable = Utils.resizeToXXhdpi(context, drawable);
            alumniheader.setImageDrawable(drawable);
        }

        // "20" matches getDefaultParam. Any other ID looks up drawables named with that ID as a
        // suffix, e.g. ID 7 gives "alumniheader_7" and "alumnibackground_7". A non-null result
        // overrides the header or background on every device. A null result leaves the defaults in
        // place.
        if(!String.valueOf(mID).equals("20")) {
            Drawable customDrawableCCLG = Utils.getCustomDrawable(context, "alumniheader_" + mID);
            if(customDrawableCCLG != null) {
                alumniheader.setImageDrawable(Utils.resizeToXXhdpi(context,customDrawableCCLG));
            }

            Drawable customDrawableCCLGBackground = Utils.getCustomDrawable(context, "alumnibackground_" + mID);
            if(customDrawableCCLGBackground != null){
                View alumniLayout = findViewById(R.id.alumni_landing_main_mainlayout);
                alumniLayout.setBackground(Utils.resizeToXXhdpi(context, customDrawableCCLGBackground));
            }

        }



        gridView = (GridView) findViewById(R.id.alumni_landing_main_iconsGrid);
        // The focus selector plus the focus-flow calls make the grid reachable by keyboard and
        // accessibility focus.
        gridView.setSelector(R.drawable.focus_selector);
        setFocusFlowToBB(gridView, R.id.alumni_landing_main_iconsGrid);
        Utils.enableFocus(this, gridView);

        // Colour resource names for the list rows. They are passed to CurvedListAdapter in
        // setupListElements.
        this.colorresources[0] = "alumnilist_title_color";
        this.colorresources[1] = "alumnilist_subtitle_color";
        this.colorresources[2] = "alumnilist_row_color";
        this.colorresources[3] = "alumnilist_arrow_color";
        this.colorresources[4] = "alumnilist_outline_color";
        // Both icon maps must be filled here, before setList reads them through setupListElements
        // and setupSocialElements.
        setGridIcons();

        //set social media icons
        setSocialIcons();
    }

    /**
     * Several identifiers share one drawable, such as alumni_events and alumni_calendar, or
     * alumni_main_linkedin and alumni_main_linked. The method is protected, so a subclass can
     * replace the whole mapping.
     */
    protected void setGridIcons() {
        icons.put("alumni_news", Utils.getDrawable(context, null, R.drawable.alumnews));
        icons.put("alumni_events", Utils.getDrawable(context, null, R.drawable.alumevents));
        icons.put("alumni_calendar", Utils.getDrawable(context, null, R.drawable.alumevents));
        icons.put("subfeature_reunion", Utils.getDrawable(context, null, R.drawable.alumreunion));
        icons.put("alumni_involved", Utils.getDrawable(context, null, R.drawable.alumgetinvolved));
        icons.put("alumni_members", Utils.getDrawable(context, null, R.drawable.alummembers));
        icons.put("alumni_links", Utils.getDrawable(context, null, R.drawable.alumlinks));
        icons.put("alumni_connect", Utils.getDrawable(context, null, R.drawable.alumconnect));
        icons.put("alumni_contact", Utils.getDrawable(context, null, R.drawable.alumcontact_icon));
        icons.put("alumni_contactform", Utils.getDrawable(context, null, R.drawable.alumcontact_icon));
        icons.put("alumni_main_facebook", Utils.getDrawable(context, null, R.drawable.alumfacebook));
        icons.put("alumni_main_linkedin", Utils.getDrawable(context, null, R.drawable.alumlinkedin));
        icons.put("alumni_main_linked", Utils.getDrawable(context, null, R.drawable.alumlinkedin));
        icons.put("alumni_main_twitter", Utils.getDrawable(context, null, R.drawable.alumtwitter));
        icons.put("alumni_main_flickr", Utils.getDrawable(context, null, R.drawable.alumflickr));
        icons.put("alumni_main_youtube", Utils.getDrawable(context, null, R.drawable.alumyoutube));
        icons.put("alumni_main_pinterest", Utils.getDrawable(context, null, R.drawable.alumpinterest));
    }

    /**
     * On XX high-resolution devices each icon is resized, and otherwise the drawable is loaded as
     * is. Keys include "alumini_instagram" as written.
     */
    protected void setSocialIcons() {
        socialIcons.put("alumni_main_facebook", ApplicationController.isXXHighResolution ? Utils.resizeToXXhdpi(context, R.drawable.facebook) : Utils.getDrawable(context, null, R.drawable.facebook));
        socialIcons.put("alumni_main_linkedin", ApplicationController.isXXHighResolution ? Utils.resizeToXXhdpi(context, R.drawable.linkedin) : Utils.getDrawable(context, null, R.drawable.linkedin));
        socialIcons.put("alumni_linkedin", ApplicationController.isXXHighResolution ? Utils.resizeToXXhdpi(context, R.drawable.linkedin) : Utils.getDrawable(context, null, R.drawable.linkedin));
        socialIcons.put("alumni_main_linked", ApplicationController.isXXHighResolution ? Utils.resizeToXXhdpi(context, R.drawable.linkedin) : Utils.getDrawable(context, null, R.drawable.linkedin));
        socialIcons.put("alumni_main_twitter", ApplicationController.isXXHighResolution ? Utils.resizeToXXhdpi(context, R.drawable.twitter) : Utils.getDrawable(context, null, R.drawable.twitter));
        socialIcons.put("alumni_main_flickr", ApplicationController.isXXHighResolution ? Utils.resizeToXXhdpi(context, R.drawable.flickr) : Utils.getDrawable(context, null, R.drawable.flickr));
        socialIcons.put("alumni_main_youtube", ApplicationController.isXXHighResolution ? Utils.resizeToXXhdpi(context, R.drawable.youtube) : Utils.getDrawable(context, null, R.drawable.youtube));
        socialIcons.put("alumni_youtube", ApplicationController.isXXHighResolution ? Utils.resizeToXXhdpi(context, R.drawable.youtube) : Utils.getDrawable(context, null, R.drawable.youtube));
        socialIcons.put("alumni_main_pinterest", ApplicationController.isXXHighResolution ? Utils.resizeToXXhdpi(context, R.drawable.pinterest) : Utils.getDrawable(context, null, R.drawable.pinterest));
        socialIcons.put("alumini_instagram", ApplicationController.isXXHighResolution ? Utils.resizeToXXhdpi(context, R.drawable.aluminiinstagram) : Utils.getDrawable(context, null, R.drawable.aluminiinstagram));
    }

    @Override
    protected void setList(SubModuleData subModuleData) {

        // The social strip appears only when both counts are at least 3. With 3 social and 2 list
        // items, the else branch switches to grid-element mode. Every enabled submodule of any
        // group then goes into the list or grid, and no social icons are built.
        if(subModuleData.getSocialModuleSize() >= 3 && subModuleData.getListModuleSize() >= 3) {
            socialLayout.setVisibility(View.VISIBLE);
            setupSocialElements(subModuleData);
        }else{
            useGridElement = true;
            socialLayout.setVisibility(View.GONE);
        }



        // In list mode the container is cleared and a new listLayout is built. The 10 dp and 20 dp
        // values are converted to pixels, e.g. at display density 2.0 the side padding is 20 px
        // and the top padding 40 px.
        if (showList) {
            menuLayoutContainer.removeAllViews();

            // calculate px from dp
            int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10,
                    getResources().getDisplayMetrics());
            int topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20,
                    getResources().getDisplayMetrics());

            listLayout = new LinearLayout(context);
            listLayout.setOrientation(LinearLayout.VERTICAL);
            listLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            listLayout.setPadding(padding, topMargin , padding, 0);
        }

        // This must run after listLayout is created, because in list mode setupListElements adds
        // its rows to listLayout.
        setupListElements(subModuleData, useGridElement);

        // The filled listLayout is attached only after all rows have been added to it.
        if (showList) {
            scrollView.setVisibility(View.VISIBLE);
            menuLayoutContainer.addView(listLayout);
        }

        // With accessibility on and the social strip in use, focus moves from the last social icon
        // to the grid.
        if (ApplicationController.isAccessibilityEnabled()) {
            if(!socialItems.isEmpty() && !useGridElement) {
                Utils.enableFocusToLayoutItems(socialLayout);
                // Dividers are inserted only between icons, so the last child is always the last
                // icon. Its id equals its child index, e.g. with 3 icons the children are 0 to 4
                // and the id used is 4.
                int backButtonId = !socialItems.isEmpty() ? socialLayout.getChildAt(socialLayout.getChildCount() - 1).getId(): R.id.common_topbar_leftarrow;
                getFocusFlowToContent(new int[] { backButtonId, R.id.alumni_landing_main_iconsGrid });
            }
        }

        // The progress bar is hidden once the content views are built.
        progressBar.setVisibility(View.GONE);

    }

    /**
     * Turns submodules into CurvedListItems and then shows them in the grid or as list rows,
     * depending on showList.
     */
    private void setupListElements(SubModuleData subModuleData, boolean useGrid) {
        curvedListItems = new ArrayList<CurvedListItem>();

        for (SubModuleData.SubModule item : subModuleData.getSubModules()) {

            // An item qualifies when its group is "list" or useGrid is true, and then only if it
            // is enabled.
            if (item.getGroup().equals(LIST_GROUP_ID) || useGrid) {
                if (item.isEnabled()) {
                    CurvedListItem curvedListItem = new CurvedListItem();
                    curvedListItem.setTitle(item.getTitle());
                    // A non-empty image URL takes precedence. Otherwise the icon comes from the
                    // icons map, falling back to the alumni_links icon. A custom drawable named by
                    // getImageName() overrides either choice.
                    if (!TextUtils.isEmpty(item.getImageURL())) {
                        curvedListItem.setImageURL(item.getImageURL());
                    } else {
                        if (icons.containsKey(item.getCodeIdentifier())) {
                            curvedListItem.setIcon(icons.get(item.getCodeIdentifier()));
                        } else {
                            curvedListItem.setIcon(icons.get("alumni_links"));
                        }

                        // check if a custom icon has been defined
                        Drawable customDrawable = Utils.getCustomDrawable(context, item.getImageName());

                        if (customDrawable != null) {
                            curvedListItem.setIcon(customDrawable);
                        }
                    }
                    // The same object goes into both collections, so a list index can be mapped
                    // back to its submodule.
                    curvedListItems.add(curvedListItem);
                    listMap.put(curvedListItem, item);
                }
            }
        }

        // Grid mode is used when showList is false.
        if (!showList) {
            int color = ContextCompat.getColor(context, R.color.alumniGridTextColor);
            GridViewAdapter gridAdapter = new GridViewAdapter(this, R.layout.ui_gridview_item, color,
                    curvedListItems);
            gridView.setAdapter(gridAdapter);

            // The column width is taken from the first item's icon and applies only when that item
            // has no image URL. It is the icon's intrinsic width plus Utils.dipConverter(this,
            // 10).
            if (!curvedListItems.isEmpty()) {
                if (curvedListItems.get(0).getImageURL() == null)
                    gridView.setColumnWidth(
                            curvedListItems.get(0).getIcon().getIntrinsicWidth() + Utils.dipConverter(this, 10));
            }
            gridView.setOnItemClickListener(gridClickListener);
        } else {
            // Rows are created up front with adapter.getView and added to listLayout instead of
            // going through a ListView. Each row's tag holds its index, which the click listener
            // reads back.
            CurvedListAdapter adapter = new CurvedListAdapter(this, curvedListItems, colorresources, true);

            for (int i = 0; i < adapter.getCount(); i++) {
                View rowView = adapter.getView(i, null, null);
                rowView.setTag(i);
                rowView.setOnClickListener(v -> {
                    int index = (int) v.getTag();
                    SubModuleData.SubModule submod = listMap.get(curvedListItems.get(index));
                    // Identifiers that contain "directcall" skip parseItemClick and open
                    // ActivityDirectCall with the title, IDs and feed URL.
                    if (submod.getCodeIdentifier().contains("directcall")) {
                        Intent intent = new Intent(AlumniLanding.this.context, ActivityDirectCall.class);
                        intent.putExtra("Title", submod.getTitle());
                        intent.putExtra("ModuleID", mID);
                        intent.putExtra("SubModuleID", submod.getSubModuleID());
                        intent.putExtra("Url", submod.getFeedURL());
                        startActivityForResult(intent, 0);
                    }else if(!isPdf(submod.getFeedURL(),false)) {
                        Intent intent = parseItemClick(submod);
                        // Contact modules, like all others, receive ModuleID as an int, as every
                        // receiver reads it.
                        if (submod.getCodeIdentifier().equals("alumni_contact") || submod.getCodeIdentifier().equals("alumni_contactform") || submod.getCodeIdentifier().equals("alumni_contact_form")) {
                            intent.putExtra("ModuleID", mID);
                        } else {
                            intent.putExtra("ModuleID", mID);
                        }
                        // SubModuleID is added only when it is positive.
                        if(submod.getSubModuleID() > 0){
                            intent.putExtra("SubModuleID", submod.getSubModuleID());
                        }

                        if (intent != null) {
                            startActivityForResult(intent, 0);
                        }

                    } else {
                        Utils.downloadPdf(context,submod.getFeedURL());
                    }

                    // A tracker event is sent for every row click, whichever branch ran.
                    ApplicationController.sendTrackerEvent("Selected Module", getActivityTitle().toString() , submod.getTitle(),0);

                });
                listLayout.addView(rowView);
                // listLayout is new for this call and holds only these rows, so child i is the row
                // just added and its id becomes i.
                listLayout.getChildAt(i).setId(i);
            }
        }
    }

    /**
     * Runs only while socialItems is empty. It collects enabled submodules of the "social" group
     * and adds one icon per item, each followed by a divider except the last.
     */
    private void setupSocialElements(SubModuleData subModuleData) {

            if (socialItems.isEmpty()) {
                for (SubModuleData.SubModule item : subModuleData.getSubModules()) {

                    if (item.getGroup().equals(SOCIAL_GROUP_ID)) {
                        if (item.isEnabled()) {
                            socialItems.add(item);
                        }
                    }
                }

                // Each icon has weight 1, so the icons share the strip's width equally. The tag
                // carries the submodule that socialElementClickListener reads.
                for (int i = 0; i < socialItems.size(); i++) {
                    ImageView imageView = new ImageView(this);
                    imageView.setBackground(ContextCompat.getDrawable(context, R.drawable.focus_selector));
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT, 1);
                    imageView.setLayoutParams(params);
                    imageView.setPadding(Utils.dipConverter(this, 15), Utils.dipConverter(this, 7),
                            Utils.dipConverter(this, 15), Utils.dipConverter(this, 5));
                    imageView.setImageDrawable(socialIcons.get(socialItems.get(i).getCodeIdentifier()));
                    imageView.setTag(socialItems.get(i));
                    imageView.setContentDescription(socialItems.get(i).getTitle());
                    imageView.setOnClickListener(socialElementClickListener);
                    socialLayout.addView(imageView);
                    // Ids equal child indexes, so with n icons the ids run from 0 to 2n-2,
                    // counting dividers.
                    socialLayout.getChildAt(socialLayout.getChildCount() - 1).setId(socialLayout.getChildCount() - 1);
                    // The divider is skipped after the last icon, which keeps the last child an
                    // icon for the focus flow in setList.
                    if (i != socialItems.size() - 1) {
                        LayoutInflater inflater = (LayoutInflater) context
                                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        View vi = inflater.inflate(R.layout.alumni_alumnilanding_verticallines, null);
                        socialLayout.addView(vi);
                        socialLayout.getChildAt(socialLayout.getChildCount() - 1)
                                .setId(socialLayout.getChildCount() - 1);
                    }

                }
                // With no enabled social items, the strip's background is made transparent.
                if (socialItems.size() == 0) {
                    socialLayout.setBackgroundColor(getResources().getColor(R.color.transparent));
                }
            }
        }

    /**
     * The position indexes curvedListItems, which is the same list that was passed to
     * GridViewAdapter.
     */
    private AdapterView.OnItemClickListener gridClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

            SubModuleData.SubModule module = listMap.get(curvedListItems.get(position));
            if(!isPdf(module.getFeedURL(),false)) {
                // The parseItemClick intent is replaced in three cases, checked in order by
                // substring. An identifier containing "HtmlReferences" opens
                // HtmlReferencesActivity. One containing "directcall" opens ActivityDirectCall.
                // One containing "alumni_main_flickr" opens Photostream, without a Url extra.
                Intent intent = parseItemClick(module);

                if (module.getCodeIdentifier().contains("HtmlReferences")) {
                    intent = new Intent(AlumniLanding.this.context, HtmlReferencesActivity.class);
                    intent.putExtra("Title", module.getTitle());
                    intent.putExtra("ModuleID", mID);
                    intent.putExtra("SubModuleID", module.getSubModuleID());
                    intent.putExtra("Url", module.getFeedURL());
                } else if (module.getCodeIdentifier().contains("directcall")) {
                    intent = new Intent(AlumniLanding.this.context, ActivityDirectCall.class);
                    intent.putExtra("Title", module.getTitle());
                    intent.putExtra("ModuleID", mID);
                    intent.putExtra("SubModuleID", module.getSubModuleID());
                    intent.putExtra("Url", module.getFeedURL());
                } else if (module.getCodeIdentifier().contains("alumni_main_flickr")) {
                    intent = new Intent(AlumniLanding.this.context, Photostream.class);
                    intent.putExtra("Title", module.getTitle());
                    intent.putExtra("ModuleID", mID);
                    intent.putExtra("SubModuleID", module.getSubModuleID());
                } else if (module.getCodeIdentifier().equals("alumni_contact") || module.getCodeIdentifier().equals("alumni_contactform") || module.getCodeIdentifier().equals("alumni_contact_form")) {
                    intent.putExtra("ModuleID", mID);
                } else {
                    intent.putExtra("ModuleID", mID);
                }
                // SubModuleID is added only when positive, which overwrites the value set in the
                // replaced intents.
                if (module.getSubModuleID() > 0) {
                    intent.putExtra("SubModuleID", module.getSubModuleID());
                }
                if (intent != null) {
                    startActivityForResult(intent, 0);
                }
            }else{
                Utils.downloadPdf(context,module.getFeedURL());
            }
            // The same "Selected Module" event as the list rows uses, sent for PDF and non-PDF
            // items alike.
            ApplicationController.sendTrackerEvent("Selected Module", getActivityTitle().toString() , module.getTitle(),0);

        }
    };

    /**
     * Handles taps on social icons. The submodule is read from the tapped view's tag, which
     * setupSocialElements set.
     */
    private View.OnClickListener socialElementClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            SubModuleData.SubModule socialElement = (SubModuleData.SubModule) v.getTag();
            Intent intent = parseItemClick(socialElement);
            if (socialElement.getCodeIdentifier().equals("alumni_contact") || socialElement.getCodeIdentifier().equals("alumni_contactform")) {
                intent.putExtra("ModuleID", mID);
            } else {
                // Social items are launched with this screen's ModuleID, as an int like every
                // other item.
                intent.putExtra("ModuleID", mID);
            }
            // Unlike in the grid and list paths, SubModuleID is added even when it is zero or
            // negative.
            intent.putExtra("SubModuleID", socialElement.getSubModuleID());
            if (intent != null) {
                startActivityForResult(intent, 0);
            }
            // Social taps are logged under a separate "Selected Social Media" category.
            ApplicationController.sendTrackerEvent("Selected Social Media", getActivityTitle().toString() ,socialElement.getTitle(),0);

        }
    };

    /**
     * Returns null for a null module, and otherwise delegates to the superclass.
     */
    @Override
    protected Intent parseItemClick(SubModuleData.SubModule module) {
        if (module != null) {
            return super.parseItemClick(module);
        }
        return null;
    }

    /**
     * "20" is the same module ID for which onCreate skips the per-module header and background
     * lookup.
     */
    @Override
    protected String getDefaultParam() {
        return "20";
    }

    /**
     * Title returned by this override.
     */
    @Override
    protected String getDefaultTitle() {
        return "Alumni";
    }

}
