/*
 * Login screen for bulletins built on BaseLoginActivity. A stored user name skips the form at
 * once, while a successful login optionally saves the user name and then hands the typed
 * credentials to Bulletins. goToBulletins forwards the user, the optional password, the module id
 * and the title, then finishes so Back does not return to this screen.
 */
package com.talredex.Mirivex.Bulletins.Activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import com.talredex.Mirivex.Common.Activity.BaseLoginActivity;
import com.talredex.Mirivex.R;

public class BulletinsLogin extends BaseLoginActivity {

    protected String userid;
    protected String passwd;
    private String title;
    protected int moduleID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When true, loginSuccess skips writing the user name to preferences.
        dontStoreCredentials = getResources().getBoolean(R.bool.dontStoreCredentials);
        title = getIntent().getStringExtra("Title");
        // -1 means the intent carried no module id.
        moduleID = getIntent().getIntExtra("ModuleID", -1);
        // a saved login (its user name: the password is not kept) goes straight to the bulletins
        if (!username.equalsIgnoreCase("Null")) {
            goToBulletins(username, password, null);
        }
    }

    @Override
    public LoginType getLoginType() {
        return LoginType.BULLETINS_LOGIN;
    }

    @Override
    public String getLoginTitle() {
        return getResources().getString(R.string.directoryLoginTitle);
    }

    @Override
    public void loginSuccess() {
        if (!dontStoreCredentials) {
            SharedPreferences.Editor sEditor = prefsLoginDetails.edit();
            // Only the trimmed user name is saved, under "bulletins_username"; the password is not
            // written here.
            sEditor.putString("bulletins_username", editTextUsername.getText().toString().trim());
            sEditor.apply();
        }
        userid = editTextUsername.getText().toString().trim();
        passwd = editTextPassword.getText().toString().trim();
        goToBulletins(userid, passwd, null);
    }

    @Override
    public void loginFailed() {
        // Hides the progress indicator and shows the submit button again so the user can retry.
        submitProgress.setVisibility(View.INVISIBLE);
        submitButton.setVisibility(View.VISIBLE);
    }

    public void goToBulletins(String userid, String password, String displayname) {
        Intent intent = new Intent(this, Bulletins.class);
        intent.putExtra("username", userid);
        // The password extra is left out when it is null or the text "null" in any letter case.
        if (password != null && !password.equalsIgnoreCase("null")) {
            intent.putExtra("password", password);
        }
        // The module id is forwarded unless it is -1 or 1008.
        if (moduleID != -1 && moduleID != 1008) {
            intent.putExtra("ModuleID", moduleID);
        }
        intent.putExtra("Title", title);
        startActivity(intent);
        finish();
    }

}
