package com.talredex.Mirivex.District.Activity;

import android.app.Activity;
import android.os.Bundle;

import com.talredex.Mirivex.ApplicationController.ApplicationController;

/**
 * The district's category screen, shown over the main screen when the config has categories.
 * Once seen, the launcher does not open it again (preference showCategory).
 */
public class DistrictCategoryActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ApplicationController.getPrefs().edit().putBoolean("showCategory", false).apply();
    }
}
