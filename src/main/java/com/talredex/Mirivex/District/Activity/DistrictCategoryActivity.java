package com.talredex.Mirivex.District.Activity;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import com.talredex.Mirivex.ApplicationController.ApplicationController;
import com.talredex.Mirivex.Common.Activity.BaseFrameActivity;

/**
 * Shown over the main screen at start when the config has categories. Its check box is the
 * preference "showCategory" the launcher reads: unticked, the screen is not shown again.
 */
public class DistrictCategoryActivity extends BaseFrameActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActivityTitle("Categories");
        CheckBox showAtStart = new CheckBox(this);
        showAtStart.setText("Show categories at start");
        showAtStart.setChecked(ApplicationController.getPrefs().getBoolean("showCategory", true));
        showAtStart.setOnCheckedChangeListener((button, checked) ->
                ApplicationController.getPrefs().edit().putBoolean("showCategory", checked).apply());
        setContentPane(showAtStart);
        forwardTextView.setText("Done");
    }

    @Override
    protected void onForwardButtonPressed(View v) {
        finish();
    }
}
