/*
 * Shows a dialog asking for a smart card for the host named in the "host" intent extra. When the
 * dialog is dismissed or cancelled, or the SDK reports a key-storage change, it wakes one thread
 * waiting on KeyManagerImpl.waitObj and finishes. onCreate registers the activity with
 * KeyManagerImpl and adds an SDK listener, onResume builds and shows the dialog, and onDestroy
 * removes the listener and releases the SDK instance.
 */
package com.fendabex.pkard.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.fendabex.pkard.conscrypt.KeyManagerImpl;
import com.fendabex.pkard.util.Log;

public class PKWaitForKeyAliasesActivity extends Activity implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {

    AlertDialog alertDialog = null;
    private PKardSDK sdk = null;
    private PKardSDK.PKardSDKEvents listener = null;

    /**
     * Needs the dialog that onResume creates; the listener calls it after killWait.
     */
    public void killActivity() {
        alertDialog.dismiss();
        finish();
    }


    /**
     * notify wakes at most one waiter and needs the monitor held, hence the synchronized block.
     */
    public void killWait() {
        synchronized (KeyManagerImpl.waitObj) {
            KeyManagerImpl.waitObj.notify();
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        killWait();
        dialog.dismiss();
        finish();
    }


    @Override
    public void onClick(DialogInterface dialog, int which) {
        killWait();
        dialog.dismiss();
        finish();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d("PKCertDecisionActivity", "onCreate");
        super.onCreate(savedInstanceState);
        sdk = PKardSDK.getCurrentInstance();
        final PKWaitForKeyAliasesActivity activity = this;
        // The activity registers itself so that the key manager can reach it. The listener and
        // the SDK reference are given back in onDestroy.
        KeyManagerImpl.waitForKeyAliasesActivity = this;

        // Only key-storage changes end the wait; connect and disconnect events are ignored.
        listener = new PKardSDK.PKardSDKEvents() {

            @Override
            public void onKeyStorageChanged(boolean isReadOnly, String storageLabel) {
                activity.killWait();
                activity.killActivity();
            }


            @Override
            public void onPKardConnected() {
            }


            @Override
            public void onPKardDisconnected() {
            }
        };
        sdk.addEventListener(listener);
    }


    @Override
    public void onDestroy() {
        sdk.removeEventListener(listener);
        PKardSDK.finishedWithInstance();
        super.onDestroy();
    }


    @Override
    public void onResume() {
        super.onResume();
        // A missing extra shows as "Unknown", and a new dialog is built on every resume.
        String host = getIntent().getStringExtra("host");
        String server = "Unknown";
        if ((host != null)) {
            server = host;
        }
        alertDialog = new AlertDialog.Builder(this).setTitle("Insert SmartCard to access: " + server).setMessage("There doesn't appear to be any available certificates\nIn the Acme Keystore. Please insert a reader and/or a\nSmartCard, to access this site:\n\t" + server)
                .setNegativeButton(R.string.dismiss, this).setOnCancelListener(this).create();
        alertDialog.show();
    }
}
