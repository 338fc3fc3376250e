/*
 * Builds a lock screen in code (logo, status, PIN field, Unlock button) styled from the current
 * PKardSDK, or with a default logo when there is none. Unlock reports state 2, then on a worker
 * thread checks the PIN with the reader and, only if it is right, asks PKSignatureRecord to verify
 * the recorded signature. Back on the UI thread, success calls onLockScreenUnlocked and closes the
 * screen; any other result shows which step failed, clears the PIN and reports state 1. Each
 * getCurrentInstance that returns an SDK is matched by finishedWithInstance.
 */
package com.fendabex.pkard.sdk;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fendabex.pkard.sdk.tsspki.PKSignatureRecord;

/**
 * Covers the app until the user presents the identity whose signature was recorded: unlocking
 * verifies the card's PIN with the reader, then re-signs the recorded digest with the card key
 * (PKSignatureRecord.verifyRecordedSignature).
 */
public class PKScreenLockActivity extends Activity {
    public interface PKScreenLockCallbacks {
        void onLockScreenStateChanged(int state);

        void onLockScreenUnlocked();

        void onLockScreenDidReset();
    }

    private TextView status;
    private EditText pin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The SDK is kept only while styling and released before the layout is built.
        PKardSDK sdk = PKardSDK.getCurrentInstance();
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        ImageView logo = new ImageView(this);
        status = new TextView(this);
        status.setText("Present your card and enter its PIN to unlock");
        pin = new EditText(this);
        // The fixed id lets the platform save and restore the field's text with the activity.
        pin.setId(R.id.pkard_lock_pin);
        pin.setHint("PIN");
        // Numeric input with password masking keeps the PIN hidden.
        pin.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        Button unlock = new Button(this);
        unlock.setText("Unlock");
        if (sdk != null) {
            logo.setImageResource(sdk.getLockScreenLogoRes());
            root.setBackgroundResource(sdk.getLockScreenBackgroundRes());
            status.setTextColor(getResources().getColor(sdk.getLockScreenTextColor()));
            unlock.setBackgroundColor(getResources().getColor(sdk.getLockScreenButtonColor()));
            PKardSDK.finishedWithInstance();
        } else {
            logo.setImageResource(R.drawable.subrosa_512);
        }
        root.addView(logo);
        root.addView(status);
        root.addView(pin);
        root.addView(unlock);
        setContentView(root);
        unlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                unlock();
            }
        });
    }

    private void unlock() {
        report(2);
        // The PIN is read on the UI thread, since the worker thread must not touch views.
        final String entered = pin.getText().toString();
        new Thread(new Runnable() {
            @Override
            public void run() {
                PKardSDK reader = PKardSDK.getCurrentInstance();
                // A missing reader counts as a wrong PIN, and a wrong PIN skips signature
                // verification by going straight to the try-again result.
                final boolean pinRight = reader != null && reader.verifyPIN(entered);
                if (reader != null) PKardSDK.finishedWithInstance();
                final int result = pinRight ? PKSignatureRecord.verifyRecordedSignature()
                        : PKSignatureRecord.kTSSPKISignatureVerifyTryAgain;
                // Views change and callbacks run only on the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        PKardSDK sdk = PKardSDK.getCurrentInstance();
                        if (result == PKSignatureRecord.kTSSPKISignatureVerifySuccess) {
                            if (sdk != null) sdk.onLockScreenUnlocked();
                            finish();
                        } else {
                            // The message tells a rejected identity apart from a failed PIN check.
                            status.setText(pinRight ? "Identity not verified, try again"
                                    : "Wrong PIN or no card in the reader, try again");
                            pin.setText("");
                            if (sdk != null) sdk.onLockScreenStateChanged(1);
                        }
                        if (sdk != null) PKardSDK.finishedWithInstance();
                    }
                });
            }
        }).start();
    }

    /**
     * Quietly does nothing when there is no SDK to report to.
     */
    private void report(int state) {
        PKardSDK sdk = PKardSDK.getCurrentInstance();
        if (sdk != null) {
            sdk.onLockScreenStateChanged(state);
            PKardSDK.finishedWithInstance();
        }
    }

    @Override
    public void onBackPressed() {
        // the lock cannot be dismissed without the card
    }
}
