/*
 * Shows and hides one indeterminate progress dialog for an activity. Each call is posted to the UI
 * thread, so it may be made from any thread.
 */
package com.fendabex.pkard.util;

import android.app.Activity;
import android.app.ProgressDialog;

/** A progress spinner shown from any thread on the activity's UI thread. */
public class PKProgressDialog {
    private final Activity activity;
    private ProgressDialog dialog;

    public PKProgressDialog(Activity activity) {
        this.activity = activity;
    }

    public void show(final String title, final String msg) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialog = ProgressDialog.show(activity, title, msg, true);
            }
        });
    }

    public void dismiss() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Null when dismiss is posted before any show.
                if (dialog != null) dialog.dismiss();
            }
        });
    }
}
