/*
 * Shows a list dialog of identity display names under the host title and reports the picked index,
 * or -1 on cancel, to the static ResultCallback along with the decisionId from the intent.
 * onCreate registers the activity in KeyManagerImpl.certDecisionActivity so killActivity can close
 * it from elsewhere, and onDestroy removes it. The answered flag makes sure the callback runs at
 * most once per activity.
 */
package com.fendabex.pkard.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.fendabex.pkard.conscrypt.KeyManagerImpl;
import com.fendabex.pkard.util.MiscHelper;

/** Lets the user pick the client certificate for a host; reports the index or -1. */
public class PKCertDecisionActivity extends Activity {
    public interface ResultCallback {
        void interactResult(int decisionId, int selectedIndex);
    }

    /**
     * Static and shared by every instance; it must be set before the activity is shown or answers
     * are dropped.
     */
    private static ResultCallback resultCallback;
    private int decisionId;
    private boolean answered;

    public static void setResultCallback(ResultCallback callback) {
        resultCallback = callback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        KeyManagerImpl.certDecisionActivity = this;
        // Without the extra the decision id is -1.
        decisionId = getIntent().getIntExtra(KeyManagerImpl.DECISION_INTENT_ID, -1);
        String[] aliases = getIntent().getStringArrayExtra(KeyManagerImpl.DECISION_INTENT_CERT);
        // A missing alias list shows an empty dialog that can only be cancelled.
        if (aliases == null) aliases = new String[0];
        String[] names = new String[aliases.length];
        for (int i = 0; i < aliases.length; i++) {
            names[i] = MiscHelper.getDisplayNameFromAlias(aliases[i]);
        }
        new AlertDialog.Builder(this)
                .setTitle(getIntent().getStringExtra(KeyManagerImpl.DECISION_INTENT_HOST))
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        answer(which);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        answer(-1);
                    }
                })
                .show();
    }

    private void answer(int index) {
        // Once answered, a later click or cancel only finishes the activity.
        if (!answered) {
            answered = true;
            if (resultCallback != null) resultCallback.interactResult(decisionId, index);
        }
        finish();
    }

    /**
     * Callable from any thread; setting answered first means closing this way never calls back,
     * not even with -1.
     */
    public void killActivity() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                answered = true;
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Only clears the reference if no newer activity has taken its place.
        if (KeyManagerImpl.certDecisionActivity == this) KeyManagerImpl.certDecisionActivity = null;
        super.onDestroy();
    }
}
