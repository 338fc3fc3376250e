package com.talredex.Mirivex.District.Activity;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import com.talredex.Mirivex.ApplicationController.ApplicationController;
import com.talredex.Mirivex.Common.Activity.BaseFrameActivity;

/**
 * Shown over the main screen at start when the config has categories. Once seen it is not shown
 * again (preference "showCategory", which the launcher reads) unless its check box is ticked.
 */
public class DistrictCategoryActivity extends BaseFrameActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActivityTitle("Categories");
        // Cleared on every open so the screen shows only once; the unticked check box leaves that
        // in place.
        ApplicationController.getPrefs().edit().putBoolean("showCategory", false).apply();
        CheckBox showAtStart = new CheckBox(this);
        showAtStart.setText("Show categories at start");
        // Each tick or untick is written at once, so the last state of the box when leaving is
        // what the launcher sees.
        showAtStart.setOnCheckedChangeListener((button, checked) ->
                ApplicationController.getPrefs().edit().putBoolean("showCategory", checked).apply());
        setContentPane(showAtStart);
        forwardTextView.setText("Done");
        forwardTextView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onForwardButtonPressed(View v) {
        finish();
    }
}
