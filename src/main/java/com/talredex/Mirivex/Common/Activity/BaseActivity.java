package com.talredex.Mirivex.Common.Activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.talredex.Mirivex.Config.Parser.ConfigFeedParser;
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
        mPrefs = getSharedPreferences("u360prefs", MODE_PRIVATE);
    }

    /** Applies the current theme to the given layout. */
    public void customizeLayout(View layout) {
        ThemeManager.changeTheme(this, layout);
    }

    /** Lets a screen restyle a list row its adapter built; by default the row is kept as it is. */
    public View getCustomRow(Context context, View row) {
        return row;
    }
}
