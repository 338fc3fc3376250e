/*
 * Shows the admissions landing screen and routes taps on its entries to other screens. onCreate
 * themes the logo and header from drawables named after the module ID, picks row artwork, builds
 * the per-module color names, wires row taps and fills the code-identifier-to-screen map. The
 * sub-module list arrives in setList, which either opens a lone entry at once or stores the data
 * and attaches an AdmissionAdapter built from those color names. A tap goes through
 * onItemClickListener, which reads the stored data, looks the entry's code identifier up in the
 * map, and then starts the matching screen, downloads a PDF, or falls back to parseItemClick.
 */
package com.talredex.Mirivex.Admissions.Activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talredex.Mirivex.Admissions.Adapter.AdmissionAdapter;
import com.talredex.Mirivex.Admissions.Counselor.Activity.CustomListCounselor;
import com.talredex.Mirivex.ApplicationController.ApplicationController;
import com.talredex.Mirivex.Bulletins.Activity.Bulletins;
import com.talredex.Mirivex.Calendar.Activity.Calendar;
import com.talredex.Mirivex.Call.ActivityDirectCall;
import com.talredex.Mirivex.Checklist.Activity.CheckListActivity;
import com.talredex.Mirivex.Contact.Activity.ContactFormActivity;
import com.talredex.Mirivex.Course.Activity.CourseList;
import com.talredex.Mirivex.FAQ.Activity.FAQCategory;
import com.talredex.Mirivex.HtmlReferences.Activity.HtmlReferencesActivity;
import com.talredex.Mirivex.Library.Activity.LibraryHours;
import com.talredex.Mirivex.Notifications.Activity.RecyclerTouchListener;
import com.talredex.Mirivex.R;
import com.talredex.Mirivex.SubModuleConfig.Activity.AbstractFramedSubModule;
import com.talredex.Mirivex.SubModuleConfig.Model.SubModuleData;
import com.talredex.Mirivex.Utils.Utils;
import com.talredex.Mirivex.XCampusNews.Activity.Campusnews;
import com.talredex.Mirivex.XMultimedia.Activity.Photostream;

import java.util.HashMap;
import java.util.Map;

public class AdmissionsLanding extends AbstractFramedSubModule {
    private RecyclerView recyclerView;
    private LinearLayoutManager linearLayoutManager;
    AdmissionAdapter admissionAdapter;
    /**
     * Row artwork goes in slots 0 to 2 and title and subtitle colors in slots 3 and 4; onCreate
     * overwrites these slots according to the config strings.
     */
    protected int[] resources = {R.drawable.toprow, R.drawable.middlerow, R.drawable.bottomrow, R.color.admissionslist, R.color.black};
    /**
     * Theme color names that AdmissionAdapter reads by index: 0 title, 1 subtitle, 2 row, 3 arrow,
     * 4 outline. onCreate overwrites slots 0 to 4, and slot 5 keeps its initial value.
     */
    protected String[] colorresources = {"black", "black", "black", "black", "black", "black"};

    /**
     * Module ID taken from the launching intent; it prefixes the custom drawable and color names
     * and selects the extra flags in onItemClickListener.
     */
    private int mID;
    /**
     * Maps a sub-module's code identifier to the screen that opens it. HashMap lookup is
     * case-sensitive, so a key such as admissions_Hours matches only that exact spelling.
     */
    protected Map<String, Class> activities = new HashMap<>();

    /**
     * Set once by setList; later setList calls return early while it is non-null, and row taps
     * read it.
     */
    private SubModuleData subModuleData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentPane(R.layout.admission_admissionslanding_main);
        Bundle extras = getIntent().getExtras();
        // getExtras returns null when the intent carries no extras, and then this call throws; a
        // missing ModuleID key gives 0.
        mID = extras.getInt("ModuleID");

        ImageView logo = (ImageView) findViewById(R.id.admissions_landing_logo);
        RelativeLayout row = (RelativeLayout) findViewById(R.id.admissions_landing_layout);
        // Looks up an optional drawable named for this module, e.g. admislogo_105 for module 105;
        // when none is found, the logo from the layout stays.
        Drawable drawableLogo = Utils.getCustomDrawable(context, "admislogo_" + mID);
        if (drawableLogo != null) {
            logo.setImageDrawable(null);
            logo.setBackground(null);
            logo.setBackground(drawableLogo);

        }
        // Same lookup for the header background, e.g. admisbackground_105; with no match, the
        // layout's background is kept.
        Drawable drawableRow = Utils.getCustomDrawable(context, "admisbackground_" + mID);
        if (drawableRow != null) {
            row.setBackground(null);
            row.setBackground(drawableRow);
        }

        // Resizes whichever background the logo has at this point, whether custom or from the
        // layout.
        if (ApplicationController.isXXHighResolution) {
            logo.setBackground(Utils.resizeToXXhdpi(context, logo.getBackground()));
        }

        // Row drawables change only when default rows are off. Athletics wins over library, and if
        // both flags are true both are cleared, so the admissions rows are used.
        if (getResources().getString(R.string.useDefaultRows_Admissions).equals("false")) {
            boolean useAthletics = getResources().getString(R.string.useAthleticsRows_Admissions).equals("true");
            boolean useLibrary = getResources().getString(R.string.useLibraryRows_Admissions).equals("true");

            if (useAthletics && useLibrary) {
                useAthletics = false;
                useLibrary = false;
            }
            resources[0] = (useAthletics) ? R.drawable.athleticstoprow : ((useLibrary) ? R.drawable.librarytoprow : R.drawable.admistoprow);
            resources[1] = (useAthletics) ? R.drawable.athleticsmiddlerow : ((useLibrary) ? R.drawable.librarymiddlerow : R.drawable.admismiddlerow);
            resources[2] = (useAthletics) ? R.drawable.athleticsbottomrow : ((useLibrary) ? R.drawable.librarybottomrow : R.drawable.admisbottomrow);
        }
        // Slots 3 and 4 are replaced whatever the row config says.
        resources[3] = R.color.admissionslist_title_color;
        resources[4] = R.color.admissionslist_subtitle_color;

        colorresources[0] = "admissionslist_title_color";
        colorresources[1] = "admissionslist_subtitle_color";
        colorresources[2] = "admissionslist_row_color";
        colorresources[3] = "admissionslist_arrow_color";
        colorresources[4] = "admissionslist_outline_color";

        // Module 22 uses the bare color names; any other module looks up names prefixed with its
        // ID, e.g. module 105 reads 105admissionslist_title_color.
        if (mID != 22) {
            colorresources[0] = mID + "admissionslist_title_color";
            colorresources[1] = mID + "admissionslist_subtitle_color";
            colorresources[2] = mID + "admissionslist_row_color";
            colorresources[3] = mID + "admissionslist_arrow_color";
            colorresources[4] = mID + "admissionslist_outline_color";
        }

        recyclerView = (RecyclerView) findViewById(R.id.admission_recyclerview);

        linearLayoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(linearLayoutManager);
        // Taps are resolved against the subModuleData field at tap time, so they use whatever
        // setList last stored; long presses do nothing.
        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(getApplicationContext(), recyclerView, new RecyclerTouchListener.ClickListener() {
            @Override
            public void onClick(View view, int position) {
                onItemClickListener(subModuleData, position);
            }

            @Override
            public void onLongClick(View view, int position) {

            }
        }));


        setActivities();
    }

    /**
     * Each identifier maps to the class that getCustomClasses returns for a lookup key, with the
     * listed activity passed as the default. admissions_contact_form is looked up under the
     * admissions_contact key, so both identifiers resolve to the same class. Identifiers not
     * listed here are handled by the PDF or parseItemClick branch of onItemClickListener.
     */
    protected void setActivities() {
        ApplicationController appController = (ApplicationController) getApplication();

        activities.put("admissions_contact", appController.getCustomClasses("admissions_contact", ContactFormActivity.class));
        activities.put("admissions_contact_form", appController.getCustomClasses("admissions_contact", ContactFormActivity.class));
        activities.put("library_hours", appController.getCustomClasses("library_hours", LibraryHours.class));
        activities.put("custom_event", appController.getCustomClasses("custom_event", Calendar.class));
        activities.put("admissions_find", appController.getCustomClasses("admissions_find", CustomListCounselor.class));
        activities.put("htmlreferences", appController.getCustomClasses("htmlreferences", HtmlReferencesActivity.class));
        activities.put("admissions_events", appController.getCustomClasses("admissions_events", Calendar.class));
        activities.put("directcall", appController.getCustomClasses("directcall", ActivityDirectCall.class));
        activities.put("admission_course", appController.getCustomClasses("admission_course", CourseList.class));
        activities.put("admissions_checklist", appController.getCustomClasses("admissions_checklist", CheckListActivity.class));
        activities.put("admissions_faq", appController.getCustomClasses("admissions_faq", FAQCategory.class));
        activities.put("admissions_news", appController.getCustomClasses("admissions_news", Campusnews.class));
        activities.put("admissions_Hours", appController.getCustomClasses("admissions_Hours", LibraryHours.class));
        activities.put("admissions_bulletins", appController.getCustomClasses("admissions_bulletins", Bulletins.class));
        activities.put("admissions_flickr", appController.getCustomClasses("admissions_flickr", Photostream.class));
        activities.put("admissions_vimeo", appController.getCustomClasses("admissions_vimeo", Photostream.class));
    }

    @Override
    protected String getDefaultTitle() {
        return getResources().getString(R.string.admissionsheading);
    }

    @Override
    protected String getDefaultParam() {
        // Returned as a string; it is the same module ID that gets unprefixed color names in
        // onCreate.
        return "22";
    }

    @Override
    protected void setList(SubModuleData data) {
        try {
            // A single entry skips the list: it is opened at once, and this screen finishes with
            // no transition animation. If opening it throws, for example on a non-numeric param,
            // the catch below prints the trace and finish is never reached.
            if (data.getSubModules().size() == 1) {
                onItemClickListener(data, 0);
                finish();
                overridePendingTransition(0, 0);
            } else {

                // Padding of 10dp at the sides and 20dp at top and bottom, converted to pixels; at
                // density 2.0 that is 20px and 40px.
                int side = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
                int topBottom = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());


                // Only the first multi-entry data set is shown; later calls leave the adapter,
                // padding and progress bar as they are.
                if (this.subModuleData != null) return;

                this.subModuleData = data;

                // An empty list clears the adapter instead of building one.
                if (data.getSubModules() != null && data.getSubModules().size() > 0) {
                    // The true argument turns on the tinted arrow in each row.
                    admissionAdapter = new AdmissionAdapter(this, data, colorresources, true);
                    recyclerView.setAdapter(admissionAdapter);
                } else {
                    recyclerView.setAdapter(null);
                }
                recyclerView.setPadding(side, topBottom, side, topBottom);
                progressBar.setVisibility(View.GONE);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the launch intent for the entry at position in item. Mapped identifiers keep the
     * extras added first. The PDF branch starts nothing and returns. Any other entry gets a fresh
     * intent from parseItemClick; the extras put on the first intent are not copied onto it here,
     * and only ModuleID, SubModuleID and useBrowser are added back.
     */
    private void onItemClickListener(SubModuleData item, int position) {

        SubModuleData.SubModule subModule = item.getSubModules().get(position);
        // Sends an analytics event labelled with the entry title and this screen's title.
        ApplicationController.sendTrackerEvent("Selected " + subModule.getTitle(), getActivityTitle().toString(), subModule.getTitle(), 0);


        Intent intent = new Intent();
        intent.putExtra("Title", subModule.getTitle());
        intent.putExtra("SubModuleID", subModule.getSubModuleID());
        intent.putExtra("param", subModule.getParam());
        intent.putExtra("Url", subModule.getFeedURL());
        intent.putExtra("isInitialCategory", subModule.getIsInitialCategory());
        intent.putExtra("isSkipDetails", subModule.isSkipDetails());

        Class newActivity = activities.get(subModule.getCodeIdentifier());
        if (newActivity != null) {
            intent.setClass(context, newActivity);
            // ModuleID defaults to this screen's moduleID and is replaced by the entry's param
            // parsed as an int when param is non-empty; param "40", for example, sends 40. A
            // non-numeric param makes parseInt throw NumberFormatException.
            intent.putExtra("ModuleID", moduleID);
            if (!TextUtils.isEmpty(subModule.getParam())) {
                intent.putExtra("ModuleID", Integer.parseInt(subModule.getParam()));
            }
            // Each of these two module IDs adds one extra flag for the target screen.
            if (mID == 1591) {
                intent.putExtra("redirect_detail", true);
            }
            if (mID == 1456) {
                intent.putExtra("isTodayView", true);
            }
        } else {
            if (isPdf(subModule.getFeedURL(), false)) {     //Download the pdf
                // The download opens the PDF itself; the bare intent from above has no target.
                Utils.downloadPdf(context, subModule.getFeedURL());
                return;
            } else {
                intent = parseItemClick(subModule);
                intent.putExtra("ModuleID", moduleID);
                intent.putExtra("SubModuleID", subModule.getSubModuleID());
                intent.putExtra("useBrowser", subModule.isExternal());
            }
        }
        // Applies to both mapped and parseItemClick intents: an existing instance of the target is
        // brought to the front instead of a new one being stacked.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);

    }

}
