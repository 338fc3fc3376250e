/*
 * Lists the district's schools as a multiple-choice list, ticks the ones already saved for the
 * module, and on Done writes the ticked ids back through SchoolDataReader. Row i of the list and
 * entry i of schools always describe the same school, because the names are added in the order of
 * the schools list. Both onCreate and onForwardButtonPressed rely on that index match.
 */
package com.talredex.Mirivex.District.Activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.talredex.Mirivex.ApplicationController.ApplicationController;
import com.talredex.Mirivex.Common.Activity.BaseFrameActivity;
import com.talredex.Mirivex.District.Model.School;

import java.util.ArrayList;
import java.util.List;

/**
 * Chooses the schools whose items a module shows (extra "ModuleID"): the district's schools with
 * a check each; "Done" saves the ticked ones and returns RESULT_OK.
 */
public class SchoolCategoryListActivity extends BaseFrameActivity {

    private String moduleId;
    private ListView list;
    private List<School> schools;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActivityTitle("Schools");
        // A missing extra gives module id "0", so the choices are then kept under "0_schools".
        moduleId = String.valueOf(getIntent().getIntExtra("ModuleID", 0));
        schools = new SchoolDataReader(this).getSchoolList();
        List<String> names = new ArrayList<>();
        for (School school : schools) {
            names.add(school.getDisplayName());
        }
        list = new ListView(this);
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, names));
        // A module with no saved choice reads as an empty list here, so every row starts unticked.
        // Ids are compared as strings: school 12 is ticked when "12" is saved.
        List<String> saved = SchoolDataReader.readCategoryfromCache(this, moduleId, null, "0");
        for (int i = 0; i < schools.size(); i++) {
            list.setItemChecked(i, saved.contains(String.valueOf(schools.get(i).getSchoolID())));
        }
        setContentPane(list);
        forwardTextView.setText("Done");
        forwardTextView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onForwardButtonPressed(View v) {
        List<String> chosen = new ArrayList<>();
        for (int i = 0; i < schools.size(); i++) {
            if (list.isItemChecked(i)) {
                chosen.add(String.valueOf(schools.get(i).getSchoolID()));
            }
        }
        // With nothing ticked an empty string is stored. It reads back as an empty list rather
        // than null, and getSchoolFeedParms then sends no "schools" parameter.
        SchoolDataReader.saveCategories(this, moduleId, chosen);
        ApplicationController.isSchoolsSaved = true;
        setResult(RESULT_OK);
        finish();
    }
}
