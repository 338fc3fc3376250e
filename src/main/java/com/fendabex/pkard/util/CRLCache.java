/*
 * Remembers that a certificate passed a CRL check, and until when, so later checks can skip
 * fetching CRLs. A lazily built singleton shares one CRLDBHelper through a static field and keys
 * rows by issuer name plus serial number. Each method returns early, or returns false, while the
 * helper is missing. canValidate counts only VALIDATE_FOUND_VALID as a hit.
 */
package com.fendabex.pkard.util;

import android.content.Context;

import com.fendabex.pkard.sdk.PKardSDK;

import java.security.cert.CRL;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Collection;

public class CRLCache {
    private static final String TAG = CRLCache.class.getSimpleName();

    static CRLCache instance = null;
    static CRLDBHelper dbHelper = null;

    private CRLCache() {
    }

    /**
     * Returns null and creates nothing while there is no SDK instance or application context, so a
     * later call can still succeed once they exist.
     */
    public static CRLCache getInstance() {
        if (instance == null) {
            PKardSDK sdk = PKardSDK.getCurrentInstance();
            if (sdk == null)
                return null;

            Context app = sdk.getApplicationContext();
            if (app == null)
                return null;

            instance = new CRLCache();
            dbHelper = new CRLDBHelper(app);
        }

        return instance;
    }

    public void cache(X509Certificate cert, Collection<CRL> crls) {
        if (dbHelper == null)
            return;

        for (X509CRL crl : (Collection<X509CRL>) (Collection) crls) {
            // Each CRL adds its own row under the same key, so a certificate checked against two
            // CRLs gets two expiry times.
            dbHelper.addCrlRef(cacheKey(cert), crl.getNextUpdate().getTime());
        }
    }

    public boolean canValidate(X509Certificate cert){
        int val;

        if (dbHelper == null)
            return false;

        val = dbHelper.canValidate(cacheKey(cert));
        Log.d(TAG,"Response from CRL Cache -> " + CRLDBHelper.getResponseText(val));
        return val == CRLDBHelper.VALIDATE_FOUND_VALID;
    }

    public void clear() {
        if (dbHelper != null) {
            dbHelper.clearCache();
        }
    }

    public void age() {
        if (dbHelper != null) {
            dbHelper.age();
        }

    }

    private static String cacheKey(X509Certificate cert) {
        return cert.getIssuerX500Principal().getName() + ":" + cert.getSerialNumber().toString();
    }
}
