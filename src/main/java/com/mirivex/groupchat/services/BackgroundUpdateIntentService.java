package com.mirivex.groupchat.services;

import android.app.IntentService;
import android.content.Intent;

import com.talredex.Mirivex.ApplicationController.ApplicationController;

/**
 * Background updates of the group chat, by "key_update_type". Type 12 is the rate-app answer
 * ("key_rating_step" first or second question, "key_rating_value" 1-4): it is kept in the app
 * preferences as rating_step / rating_value.
 */
public class BackgroundUpdateIntentService extends IntentService {

    public BackgroundUpdateIntentService() {
        super("BackgroundUpdateIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // An intent may be null. Types other than 12 are ignored.
        if (intent != null && intent.getIntExtra("key_update_type", 0) == 12) {
            // A missing step is stored as false. A missing value passes null, which removes
            // rating_value.
            ApplicationController.getPrefs().edit()
                    .putBoolean("rating_step", intent.getBooleanExtra("key_rating_step", false))
                    .putString("rating_value", intent.getStringExtra("key_rating_value"))
                    .apply();
        }
    }
}
