/*
 * Base for the LinkedIn screens, built on BaseFrameActivity. At creation it records which module
 * launched it and opens a private preferences store. It offers a logout that hands control to
 * LinkedInLogin. Its inner task, on finishing, pops one back-stack entry, puts a fresh UIFragment
 * into ui_fragment and hides the progress bar.
 */
package com.talredex.Mirivex.Social.Linkedin.Activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.code.linkedinapi.client.oauth.LinkedInAccessToken;
import com.talredex.Mirivex.Common.Activity.BaseFrameActivity;
import com.talredex.Mirivex.R;
import com.talredex.Mirivex.Social.Linkedin.Fragments.UIFragment;

public abstract class BaseLinkedInActivity extends BaseFrameActivity {

    private static final String TAG = "LinkedInActivity";
    protected int callingFromModule;
    protected SharedPreferences pref;
    protected LinkedInConnectTask linkconnTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Falls back to 58 when the launching intent has no "ModuleID" extra.
        callingFromModule = getIntent().getIntExtra("ModuleID", 58);

        pref = getSharedPreferences("LIKEDIN_OAUTH", MODE_PRIVATE);
        String accTicket = pref.getString("linkedin_t", null);
        String accSecret = pref.getString("linkedin_s", null);

    }

    /**
     * Opens LinkedInLogin with resetcredentials set to true, then finishes this activity so that
     * Back does not return here.
     */
    protected void logOutFromLinkedIn() {
        Intent i = new Intent(this, LinkedInLogin.class);
        i.putExtra("resetcredentials", true);
        startActivity(i);
        finish();
    }

    private class LinkedInConnectTask extends AsyncTask<LinkedInAccessToken, Void, Void> {

        @Override
        protected Void doInBackground(LinkedInAccessToken... params) {
            LinkedInAccessToken lat = params[0];

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            FragmentManager fm = getSupportFragmentManager();
            fm.popBackStack();
            // Replace the content with a fresh UI fragment.
            FragmentTransaction ft = fm.beginTransaction();

            UIFragment changeTabs = new UIFragment();

            ft.replace(R.id.ui_fragment, changeTabs);
            ft.commit();
            progressBar.setVisibility(View.GONE);

        }

    }

}
