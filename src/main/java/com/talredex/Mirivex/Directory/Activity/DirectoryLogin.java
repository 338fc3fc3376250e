package com.talredex.Mirivex.Directory.Activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import com.talredex.Mirivex.ActivityPicker;
import com.talredex.Mirivex.Common.Activity.BaseLoginActivity;

/**
 * Login of the directory (module 15): on success the credentials are kept and the directory
 * screen, once its area registers it in ActivityPicker, opens with them.
 */
public class DirectoryLogin extends BaseLoginActivity {

    @Override
    protected LoginType getLoginType() {
        return LoginType.DIRECTORY_LOGIN;
    }

    @Override
    protected String getLoginTitle() {
        return getIntent().getStringExtra("Title") != null ? getIntent().getStringExtra("Title") : "Directory";
    }

    @Override
    protected void loginSuccess() {
        String user = editTextUsername.getText().toString().trim();
        String pass = editTextPassword.getText().toString().trim();
        if (!dontStoreCredentials) {
            SharedPreferences.Editor editor = prefsLoginDetails.edit();
            editor.putString("directory_username", user);
            editor.putString("directory_password", pass);
            editor.apply();
        }
        Class<?> directory = ActivityPicker.getModuleClass(this, 15, null);
        if (directory != null) {
            Intent intent = new Intent(this, directory);
            intent.putExtra("username", user);
            intent.putExtra("password", pass);
            intent.putExtra("ModuleID", getIntent().getIntExtra("ModuleID", 15));
            intent.putExtra("Title", getIntent().getStringExtra("Title"));
            startActivity(intent);
        }
        finish();
    }

    @Override
    protected void loginFailed() {
        submitProgress.setVisibility(View.INVISIBLE);
        submitButton.setVisibility(View.VISIBLE);
    }
}
