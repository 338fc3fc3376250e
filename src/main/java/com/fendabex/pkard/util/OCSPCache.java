/*
 * Records that a certificate passed an OCSP check until a next-update time chosen by the caller,
 * keyed by issuer name plus serial number. A lazily built singleton holds one OCSPDBHelper in a
 * static field. getInstance returns null until a PKardSDK instance with an application context
 * exists, and every other method does nothing or returns false while the helper is missing.
 */
package com.fendabex.pkard.util;

import android.content.Context;

import com.fendabex.pkard.sdk.PKardSDK;

import java.security.cert.X509Certificate;

public class OCSPCache {
    private static final String TAG = OCSPCache.class.getSimpleName();

    static OCSPCache instance = null;
    static OCSPDBHelper dbHelper = null;

    private OCSPCache() {
    }

    public static OCSPCache getInstance() {
        if (instance == null) {
            PKardSDK sdk = PKardSDK.getCurrentInstance();
            if (sdk == null)
                return null;

            Context app = sdk.getApplicationContext();
            if (app == null)
                return null;

            instance = new OCSPCache();
            dbHelper = new OCSPDBHelper(app);
        }

        return instance;
    }

    public void cache(X509Certificate cert, long nextUpdate) {
        if (dbHelper == null)
            return;

        dbHelper.addOcspRef(cacheKey(cert), nextUpdate);
    }

    public boolean canVerify(X509Certificate cert){
        int val;

        if (dbHelper == null)
            return false;

        val = dbHelper.canVerify(cacheKey(cert));
        Log.d(TAG,"Response from OCSP Cache -> " + OCSPDBHelper.getResponseText(val));
        // Only VALIDATE_FOUND_VALID counts as a hit. Not found, expired and error results all make
        // the caller check again.
        return val == OCSPDBHelper.VALIDATE_FOUND_VALID;
    }

    public void clear() {
        if (dbHelper != null)
            dbHelper.clearCache();
    }

    public void age() {
        if (dbHelper != null)
            dbHelper.age();
    }

    private static String cacheKey(X509Certificate cert) {
        // For issuer CN=CA and serial 255, the key is CN=CA:255, because the serial is written in
        // decimal.
        return cert.getIssuerX500Principal().getName() + ":" + cert.getSerialNumber().toString();
    }
}
