package com.talredex.Mirivex.Social.Linkedin.Activity;

import android.content.Intent;
import android.os.Bundle;

import com.google.code.linkedinapi.client.oauth.LinkedInAccessToken;
import com.talredex.Mirivex.R;
import com.talredex.Mirivex.Social.Linkedin.Fragments.WebViewFragment;

/**
 * LinkedIn sign-in. With extra resetcredentials the kept LinkedIn token (prefs LIKEDIN_OAUTH) is forgotten first.
 * The sign-in page shows in a WebViewFragment; its access token is kept as linkedin_t / linkedin_s and the
 * LinkedIn landing opens.
 */
public class LinkedInLogin extends BaseLinkedInActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentPane(R.layout.linkedin_landing_main);
        setActivityTitle("Linkedin");
        // Forgotten before the sign-in page loads, so the landing can't reuse the old token.
        if (getIntent().getBooleanExtra("resetcredentials", false))
            pref.edit().remove("linkedin_t").remove("linkedin_s").apply();
        // On recreation the fragment manager restores the WebViewFragment; adding it again would
        // stack a second one.
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction().replace(R.id.ui_fragment, new WebViewFragment()).commit();
    }

    /** The sign-in page reached the callback with this token. */
    public void onSignedIn(LinkedInAccessToken token) {
        // apply updates the in-memory prefs at once, so the landing started next reads the new
        // token.
        pref.edit().putString("linkedin_t", token.getToken()).putString("linkedin_s", token.getTokenSecret()).apply();
        Intent intent = new Intent(this, LinkedInLanding.class);
        intent.putExtra("ModuleID", callingFromModule);
        startActivity(intent);
        // Finished, so Back from the landing doesn't return to the sign-in page.
        finish();
    }
}
