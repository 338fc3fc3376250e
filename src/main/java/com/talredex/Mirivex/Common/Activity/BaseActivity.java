package com.talredex.Mirivex.Common.Activity;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.talredex.Mirivex.Config.Parser.ConfigFeedParser;
import com.talredex.Mirivex.R;
import com.talredex.Mirivex.ThemeManager.ThemeManager;

/**
 * Base of every screen: the app preferences, the config the launcher read, and the theme.
 */
public class BaseActivity extends AppCompatActivity {

    /** Gives the config the launcher read (the parser keeps the last parsed config). */
    protected ConfigFeedParser configFeedParser = new ConfigFeedParser();

    protected SharedPreferences mPrefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every screen uses this file name; renaming it loses the saved settings.
        mPrefs = getSharedPreferences("u360prefs", MODE_PRIVATE);
    }

    /** Applies the current theme to the given layout. */
    public void customizeLayout(View layout) {
        ThemeManager.changeTheme(this, layout);
    }

    /** Dialog 0: the feed has no data; dialog 1: the feed could not be loaded. OK calls onNoDataDialogOKClicked. */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Ids other than 0 and 1 go to the platform.
        if (id != 0 && id != 1) {
            return super.onCreateDialog(id);
        }
        // The platform keeps a dialog created for an id, so each id's message is fixed for the
        // life of the activity.
        return new AlertDialog.Builder(this).setTitle(R.string.app_name)
                .setMessage(id == 0 ? "No Data Available" : "Unable to load data. Please check your connection and try again.")
                .setPositiveButton("OK", (dialog, which) -> onNoDataDialogOKClicked()).create();
    }

    /**
     * Empty by default, so OK only dismisses the dialog. Screens override it to leave or retry.
     */
    protected void onNoDataDialogOKClicked() {
    }

    /** Lets a screen restyle a list row its adapter built; by default the row is kept as it is. */
    public View getCustomRow(Context context, View row) {
        return row;
    }
}
