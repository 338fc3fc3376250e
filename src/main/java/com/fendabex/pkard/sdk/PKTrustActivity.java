/*
 * Shows a dialog asking the user how to treat a server certificate chain, then reports the choice
 * to PKTrustManager.interactResult under the decision id taken from the launching intent. A tapped
 * item is mapped by its position to a value. Cancelling the dialog reports 0, and so does the
 * activity finishing before any answer. The answered flag lets only the first of these reports
 * through, and every path then finishes the activity.
 */
package com.fendabex.pkard.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Asks the user whether to trust a server chain PKTrustManager could not verify, and hands the
 * answer back: 2 = once, 3 = always, 4 = blacklist, 0 = reject.
 */
public class PKTrustActivity extends Activity {
    private int decisionId;
    private boolean answered;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Falls back to -1 when the intent carries no id, and that -1 is passed on unchanged.
        decisionId = getIntent().getIntExtra(PKTrustManager.SDK_TRUST_INTENT_ID, -1);
        String title = getIntent().getStringExtra(PKTrustManager.SDK_TRUST_TITLE);
        final String[] answers = {"Trust once", "Trust always", "Never trust (blacklist)", "Reject"};
        // Matches answers by index: tapping "Trust always" (index 1) reports values[1] = 3.
        final int[] values = {2, 3, 4, 0};
        new AlertDialog.Builder(this)
                .setTitle(title != null ? title : getString(R.string.trust_notification))
                .setMessage(getIntent().getStringExtra(PKTrustManager.SDK_TRUST_CERT))
                .setItems(answers, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        answer(values[which]);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        answer(0);
                    }
                })
                .show();
    }

    private void answer(int value) {
        // Stops a second report, for example a click followed by onDestroy. Later calls only
        // finish the activity.
        if (!answered) {
            answered = true;
            PKTrustManager.interactResult(decisionId, value);
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        // isFinishing() is false when the activity is destroyed for a configuration change, so no
        // reject is sent in that case.
        if (!answered && isFinishing()) {
            answer(0);
        }
        super.onDestroy();
    }
}
