package com.talredex.Mirivex.fcm;

import android.util.Log;

import com.mirivex.groupchat.mvp.DataManager;
import com.talredex.Mirivex.ApplicationController.ApplicationController;

/**
 * Push registration of the signed-in group chat user. Push messages come through Firebase Cloud
 * Messaging, which this build does not have (not served): the registration is only logged, once
 * per sign-in (ApplicationController.isPushCheckDone).
 */
public class MirivexFCMInstanceIDService {

    public static void doPushRegistration() {
        // The flag is checked and set before logging, so a second call in the same sign-in returns
        // at once.
        if (ApplicationController.isPushCheckDone)
            return;
        ApplicationController.isPushCheckDone = true;
        // A missing key_uid is logged as "null".
        Log.i("MirivexFCM", "push registration of user " + DataManager.getInstance().getString("key_uid", null)
                + ": no push service in this build");
    }
}
