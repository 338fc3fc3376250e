package com.fendabex.pkard.sdk;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.SparseArray;

import com.fendabex.pkard.conscrypt.PKTrustManagerImpl;
import com.fendabex.pkard.conscrypt.TrustManagerFactoryImpl;
import com.fendabex.pkard.sdk.deployment.PKPolicy;
import com.fendabex.pkard.sdk.deployment.TssX509PolicyRecord;
import com.fendabex.pkard.util.CRLHelper;
import com.fendabex.pkard.util.Log;
import com.fendabex.pkard.util.OCSPHelper;
import com.fendabex.pkard.util.OCSPHelperException;
import com.fendabex.pkard.util.PKProgressDialog;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.spongycastle.asn1.x500.style.BCStyle;
import org.spongycastle.asn1.x500.style.IETFUtils;
import org.spongycastle.cert.jcajce.JcaX509CertificateHolder;
import org.spongycastle.cert.ocsp.OCSPException;

/**
 * X509TrustManager that first checks chains from a few known organisations against the platform
 * trust manager, then against the PKard trust store, and may ask the user to trust chains that
 * could not be verified.
 */
public class PKTrustManager implements X509TrustManager {

    private static final String TAG = "PKTrustManager";
    /**
     * Prefix of the extras passed to the trust activity.
     */
    public static final String SDK_TRUST_INTENT = "com.fendabex.pkard.sdk.TRUST";
    /**
     * Extra key for the certificate summary text.
     */
    public  static final String SDK_TRUST_CERT = SDK_TRUST_INTENT + ".cert";

    /**
     * Extra key for the int id of the pending decision.
     */
    public static final String SDK_TRUST_INTENT_ID = SDK_TRUST_INTENT + ".decisionId";


    /**
     * Extra key for a custom title of the trust dialog.
     */
    public static final String SDK_TRUST_TITLE = SDK_TRUST_INTENT + ".title";

    /**
     * When true, certificates approved by the user are not persisted.
     */
    private boolean strictMode = false;

    /**
     * The number of milliseconds to wait for the user's trust decision.
     */
    private long decisionTimeoutMillis = 10000;

    private TssX509PolicyRecord policy;

    /**
     * Static, so each new instance replaces the trust managers used by all existing instances.
     */
    private static X509TrustManager platformTrustManager;
    private static X509TrustManager appTrustManager;

    /** 
     * The trust store for the application
     */
    private static PKTrustStore trustStore;

    /**
     * Pending user trust decisions, keyed by decision id.
     */
    private static int nextDecisionId;
    /**
     * Static, shared by every PKTrustManager, as are the trust managers and the trust store above.
     */
    private static SparseArray<PKTrustDecision> pendingDecisions = new SparseArray<>();
    Handler handler;
    NotificationManager notificationManager;
    static Context appContext;

    Activity activity;

    public PKTrustManager(Context ctx, boolean strict) throws IllegalStateException {

        policy = PKPolicy.getX509PolicyRecord(); // Initialize our trust parameters
        appContext = ctx;
        strictMode = strict;

        handler = new Handler(ctx.getMainLooper());
        notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

        // The trust store is created and initialised once per process and then reused by later
        // instances.
        if (trustStore == null) {
            trustStore = new PKTrustStore(ctx);
            trustStore.init();
        }

        if (!strict) {
            // Loaded before the key store is built below, so previously approved certificates are
            // part of appTrustManager.
            loadPermissiveStore();
        } else {
            Log.e(TAG, "could not load permissive trust store...we are in strict mode");
        }

        try {
            appTrustManager = createTrustManager(trustStore.buildKeyStore());
            if (appTrustManager == null) {
                throw new IllegalStateException("Couldn't find PKard X509TrustManager");
            }
            if (appTrustManager instanceof PKTrustManagerImpl) {
                ((PKTrustManagerImpl)appTrustManager).mMainPKTrustStore = trustStore;
            }
            // When the policy does not trust system certs, platformTrustManager keeps whatever
            // value an earlier instance gave it.
            if (policy.trust_system_certs) {
                platformTrustManager = createTrustManager(null);
                if (platformTrustManager == null) {
                    throw new IllegalStateException("Couldn't find default X509TrustManager");
                }
                Log.d(TAG, "default TM: " + platformTrustManager.getClass().getName());
                X509Certificate[] interCertList = platformTrustManager.getAcceptedIssuers();
                Log.d(TAG, "initialized default trust manager with " + interCertList.length + " accepted issuers");
            }
        } catch (GeneralSecurityException e) {
            Log.e(TAG, "unable to get a trust manager", e);
            IllegalStateException ise = new IllegalStateException("unable to get a trust manager");
            // initCause keeps the original security exception reachable from the
            // IllegalStateException.
            ise.initCause(e);
            throw ise;
        }
    }

    public void bindActivity(Activity acty) {
        activity = acty;
    }

    public void unbindActivity(Activity acty) {
        if (activity == acty) {
            activity = null;
        }
    }

    /**
     * Reinitialises the trust store on a background thread after a policy change.
     */
    public void onPolicyChanged() {
        // Runs on a new thread. The key store inside appTrustManager is not rebuilt here;
        // reloadTrustStore does that.
        Thread cst = new Thread(new Runnable() {
            @Override
            public void run() {
                if (appContext == null) {
                    return;
                }

                if (trustStore == null) {
                    trustStore = new PKTrustStore(appContext);
                }
                synchronized (trustStore) {
                    trustStore.init();
                }
                if (!strictMode) {
                    loadPermissiveStore();
                } else {
                    Log.e(TAG, "could not load permissive trust store...we are in strict mode");
                }

                if (appTrustManager == null) {
                    throw new IllegalStateException("Couldn't find X509TrustManager");
                }
                if (appTrustManager instanceof PKTrustManagerImpl) {
                    ((PKTrustManagerImpl)appTrustManager).mMainPKTrustStore = trustStore;
                }
            }
        });
        cst.start();
    }

    /**
     * Static method used to load permissive trust stores during begin and refreshes.
     */
    private static void loadPermissiveStore() {
        if (trustStore == null) {
            return;            
        }

        synchronized (trustStore){
	    	trustStore.loadPermissiveTrustStores();
        }
    }
    
    /**
     * Sets how long this trust manager waits for the user's trust decision.
     * 
     * @param timeOutMilli
     *            the time-out in milliseconds to wait for an interaction by the user
     */
    public void setDecisionTimeoutMillis(long timeOutMilli) {
        decisionTimeoutMillis = timeOutMilli;
    }

    /**
     * Sets the trust manager to strict if true is passed and permissive if false is passed.
     * <p>
     * In strict mode certificates approved by the user are not stored in the permissive store.<br>
     * <br>
     * In permissive mode the permissive store is loaded and approved certificates are stored in it.
     * </p>
     * 
     * @param strict
     *            true sets the trust manager into strict mode, false into permissive mode.
     */
    public void setStictMode(final boolean strict) {
        // Only a change of mode does anything. Setting the current mode again leaves the stores
        // untouched.
        if (strict && !strictMode) {
            if (trustStore != null) {
                trustStore.storePermissiveTrustStores(null);
            }

        } else if (!strict && strictMode) {
            loadPermissiveStore();
        }
        strictMode = strict;
    }

    /** 
     * Flushes the permissive trust store.
     */
    public static void flushPermissiveStore() {
        if (trustStore == null) {
            return;
        }
        trustStore.flushPermissiveStore();
    }

    /**
     * Delivers the user's trust decision and resumes the check waiting on it.
     */
    protected static void interactResult(int decisionId, int decisionResult) {
        PKTrustDecision decision;
        
        // get hold of the decision and clear so that we don't try to reuse it
        synchronized (pendingDecisions) {
            decision = pendingDecisions.get(decisionId);
            pendingDecisions.remove(decisionId);
        }

        if (decision == null) {
            Log.e(TAG, "interactResult: aborting due to stale decision reference!");
        } else {
            // since we have our decision, notify anybody waiting on this decision
            synchronized (decision) {
                decision.value = decisionResult;
                decision.notify();
            }
        }
    }

    /**
     * Reloads the key store associated with the trustManager access while running
     */
    public static synchronized void reloadTrustStore() {
        if (appTrustManager instanceof PKTrustManagerImpl) {
            ((PKTrustManagerImpl)appTrustManager).reload(trustStore.buildKeyStore());
        }
    }

    /**
     * Erases and purges all data from the  key stores securely.
     * @return true if reset went successfully, false if it encountered a failure.
     */
    public static boolean secureReset() {
        if (trustStore == null) {
            return false;
        }
        return trustStore.secureReset();
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        checkTrust(chain, authType, false);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        checkTrust(chain, authType, true);
    }

    /**
     * Synchronized, so a check waiting in askUserToTrust for the user holds this instance's
     * monitor. Other checks on the same instance block for up to decisionTimeoutMillis.
     */
    public synchronized void checkTrust(X509Certificate[] chain, String authType, boolean isServer) throws CertificateException
    {
        Log.d(TAG, "checkTrust(chain of " + chain.length + ")" + chain + ", " + authType + ", " + isServer + ")");

        // a chain accepted by the platform trust manager skips the PKard trust manager
        trustChecks:
        {
            try {
                Log.d(TAG, "checkCertTrusted: trying default trust manager");
                
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    Log.d(TAG, "on API23+: using network security trust config if available");
                }
                
                // Evaluate known host - look for those who sign themselves:
                boolean knownOrganization = false;
                String organization = "";
                // A certificate without an O attribute makes getRDNs return an empty array. The
                // resulting exception is caught and that certificate is skipped. Only the first O
                // value of each subject is compared.
                for (int j = 0; ((j < chain.length)); j++) {
                    try {
                        JcaX509CertificateHolder ix = new JcaX509CertificateHolder(chain[j]);
                        organization = IETFUtils.valueToString(ix.getSubject().getRDNs(BCStyle.O)[0].getFirst().getValue());

                        Log.d(TAG, "+++ Checking SubjectName: " + organization);

                        if ((organization.equals("Google Inc")) || (organization.equals("Microsoft Corporation")) ||
                                (organization.equals ("Fendabex Software Systems")) || (organization.equals("DigiCert Inc")) ||
                                organization.equals("Let's Encrypt")) {
                            knownOrganization = true;
                            break;
                        }
                    } catch (Exception ex) {
                        continue;
                    }
                }

                if (platformTrustManager == null) {
                    throw new IllegalStateException("no platform trust manager prepared, skipping");
                }
                
                // The platform trust manager is consulted only when some certificate in the chain
                // names one of the organisations listed above. Otherwise the chain goes straight
                // to the app trust manager.
                if (knownOrganization == false) {
                    throw new IllegalStateException("no platform trust manager prepared, skipping");
                }

                if (isServer) {
                    platformTrustManager.checkServerTrusted(chain, authType);
                } else {
                    platformTrustManager.checkClientTrusted(chain, authType);
                }
                
                // Skips the app trust manager only. Revocation checking at the end of the method
                // still runs.
                break trustChecks;
            } catch (Exception e) {
                Log.d(TAG, "not trusted by platform: checking PK trust manager");
                // may be exception with an embedded CertificateException
                Throwable t = e;

                // Only causes below the caught exception are checked, never the exception itself.
                // The IllegalStateExceptions thrown above have no cause, so they fall through to
                // the app trust manager. A CertificateExpiredException anywhere in the cause chain
                // means the user is asked and the app trust manager is never consulted.
                while (t.getCause() != null) {
                    t = t.getCause();
                    if (t instanceof CertificateExpiredException) {
                        Log.d(TAG,"FOUND IT!!!");
                        if (strictMode || !policy.userMayApproveUnverifiedCerts) {
                            throw new CertificateException(t);
                        }
                        askUserToTrust(chain, authType, new CertificateException(t));
                        if (trustStore.shouldDoRevocationChecking(chain))
                            checkRevocation(chain);

                        // Returning here skips both the app trust manager and the revocation check
                        // at the end of this method.
                        return;
                    }
                }

            }
            try {
                Log.d(TAG, "checkCertTrusted: trying appTrustManager");
                // check to see if we can simply trust the certificate and return if that succeeds
                if (isServer) {
                    appTrustManager.checkServerTrusted(chain, authType);
                } else {
                    appTrustManager.checkClientTrusted(chain, authType);
                }
            } catch (CertificateException e) {
                
                // hasn't failed revocation checking by this point
                boolean chainOK = true;

                // Any cause at all marks the chain as not OK. The ask-user branch further down is
                // therefore reached only for exceptions thrown without a cause.
                if (e.getCause() != null) {
                    chainOK = false;
                }

                if (e.getCause() instanceof CertPathValidatorException) {
                    // we can consider the chain OK but no trust anchor found
                    // this is usually some other root cert on the system we didn't look in yet

                    e.getCause().getLocalizedMessage();

                    // Only a cause whose message starts with "Trust anchor" can lead to asking the
                    // user. Any other path-validation failure is rethrown.
                    if (e.getCause().getLocalizedMessage().startsWith("Trust anchor")) {
                        if (!strictMode) {
                            if (policy.userMayApproveUnverifiedCerts) {
                                Log.d(TAG, "Chain OK, no trust anchor found, ask user");
                                askUserToTrust(chain, authType, e);
                            } else {
                                throw e;
                            }
                        } else {
                            throw e;
                        }
                    } else {
                        throw e;
                    }
                } else if (e.getCause() instanceof CertPathValidatorException) {
                    // never reached: already handled by the branch above
                    throw e;
                } else {
                    if (chainOK) {
                        // buckets failure, so ask the user to trust the cert hoping they catch some badness here
                        if (strictMode) {
                            throw e;
                        } else {
                            if (policy.userMayApproveUnverifiedCerts) {
                                Log.d(TAG, "Chain OK, not trusted by buckets, ask user");
                                askUserToTrust(chain, authType, e);
                            } else {
                                throw e;
                            }
                        }
                    } else {
                        throw e;
                    }
                }
                
            }
        }

        // Runs after either the platform or the app trust manager accepted the chain, or after the
        // user approved it. The trust store decides per chain whether revocation applies.
        if (trustStore.shouldDoRevocationChecking(chain))
            checkRevocation(chain);
}

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // Only issuers from the app trust manager are reported, not those of the platform trust
        // manager.
        return appTrustManager.getAcceptedIssuers();
    }

    private void checkRevocation (X509Certificate[] chain) throws CertificateException {
        Log.d(TAG, "Doing Revocating checking...");

       // Ensure that none of the certificates in the chain have expired!
        if (!isWithinValidity(chain)) {
            throw new CertificateException("Certificate chain contains expired certificates");
        }

        PKProgressDialog pd;


        OCSPHelper.CertificateStatus status = OCSPHelper.CertificateStatus.Unknown;

        // OCSP mode 0 disables OCSP checking
        if (policy.ocsp_mode != PKPolicy.kOCSPModeUseNever) {
            
            String responder = null;
            
            pd = null;
            
            // OCSP mode 2 uses the responder given by the policy
            if (policy.ocsp_mode == PKPolicy.kOCSPModeUseResponder)
            {
                responder = policy.ocsp_responder;
            }
            
            try{
                // Display a Spinner showing something is happening.
                X509Certificate[] tempCerts = new X509Certificate[1];
                tempCerts[0] = chain[0];
                
                // The progress dialog is shown only while the bound activity is alive. Without
                // one, the lookup runs with no UI.
                if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                    pd = new PKProgressDialog(activity);
                    pd.show("Verifying Certificate using OCSP", buildCertificateSummary(tempCerts));
                }
                
                // the issuer is the second certificate, or the certificate itself for a single-entry chain
                int ii = chain.length==1?1:0;
                // Picks the issuer passed to OCSP. For a one-certificate chain ii is 1 and ii^1 is
                // 0, so the certificate is its own issuer. For a chain of 3, ii is 0 and ii^1 is
                // 1, so chain[1] is used.
                status = OCSPHelper.OCSPVerify(chain[0], chain[ii^1] , responder);

                if (pd!=null) 
                {
                    pd.dismiss();
                }
            }
            catch(OCSPException | IOException | OCSPHelperException e)
            {
                e.printStackTrace();
                if (pd!=null)
                {
                    pd.dismiss();
                }
            }
        }

        if (status==OCSPHelper.CertificateStatus.Revoked)
        {
            Log.d(TAG, "Failed OCSP check.");
            throw new CertificateException ("OCSP check : certificate REVOKED.");
        }
        else if (status==OCSPHelper.CertificateStatus.Good)
        {
            Log.d(TAG, "OCSP check : certificate GOOD.");
        }
        else if (status==OCSPHelper.CertificateStatus.Unknown)
        {
            Log.d(TAG, "OCSP check : certificate UNKNOWN...will try CRL....");
        }

        
        // Check the CRL if the policy asks for it.
        int crlStatus = CRLHelper.CRLV_NO_CRLDPS;
        // Either flag enables CRL checking. With the "always" flag, CRL runs even after an OCSP
        // result of Good.
        if (policy.perform_revocation_crl_checks | policy.perform_revocation_crl_checks_always)
        {
            if (status==OCSPHelper.CertificateStatus.Unknown || policy.perform_revocation_crl_checks_always)
            {
                pd=null;

                
                // Display a Spinner showing something is happening.
                X509Certificate[] tempCerts = new X509Certificate[1];
                tempCerts[0] = chain[0];
                if (activity != null && !activity.isDestroyed() && !activity.isFinishing()) {
                    pd = new PKProgressDialog(activity);
                    pd.show("Verifying Certificate using CRL", buildCertificateSummary(tempCerts));
                }
                // Uses the same issuer choice as the OCSP lookup: chain[1], or chain[0] when the
                // chain has only one entry.
                crlStatus = CRLHelper.crlValidate(chain[0], chain[chain.length==1?0:1]);
                
                if (pd!=null)
                {
                    pd.dismiss();
                }
            }
        }

        // A CRL failure wins over a Good OCSP result. With OCSP Unknown, any CRL result other than
        // OK or NO_CRLDPS ends in the final else and rejects the chain.
        if (crlStatus==CRLHelper.CRLV_FAILED)
        {
            Log.d(TAG, "Failed CRL check.");
            throw new CertificateException ("Failed CRL check, certificate revoked.");
        }
        else if (status==OCSPHelper.CertificateStatus.Good)
        {
            Log.d(TAG, "OCSP Validated successfully!");
        }
        else if (crlStatus==CRLHelper.CRLV_OK)
        {
            Log.d(TAG, "CRL Validated successfully!");
        }
        else if (status==OCSPHelper.CertificateStatus.Unknown && crlStatus==CRLHelper.CRLV_NO_CRLDPS)
        {
            Log.d(TAG, "No Validation performed and that's ok!");
        }
        else
        {
            throw new CertificateException ("We have determined that the Certificate has been revoked");
        }
    }

    /** User allows this certificate chain to be used, so they should be persisted */
    void trustAlways(X509Certificate[] certs) {
        // In strict mode the chain is accepted for this check only and nothing is persisted.
        if (!strictMode) { // won't be storing to to permissive store now
            storePermissiveCertificates(certs);
        }
    }

    /**
     * User doesn't trust the certificate chain but they have asked the certificate to be blacklisted keep track of the certificates.
     */
    void blacklistCertificates(X509Certificate[] certs) {
        if (!strictMode) { // won't be blacklisting to to permissive store now
            if (trustStore != null) {
                trustStore.addToBlackList(certs);
            }
        }
    }

    private static boolean isWithinValidity(X509Certificate[] chain) {
      Date now = new Date();
      for( X509Certificate cert : chain) {
         // Date.after and Date.before are strict, so a certificate is still accepted at exactly
         // its notAfter or notBefore instant. An empty chain counts as valid.
         if( now.after(cert.getNotAfter()) || now.before(cert.getNotBefore())) {
            return false;
         }
      }
      return true;
   }
    private String buildCertificateSummary(X509Certificate[] certs){
        StringBuffer sb = new StringBuffer();
        // getName returns RFC 2253 form. Only the value of its first attribute is kept, e.g.
        // "CN=host,O=Org,C=US" gives "host".
        String dn = certs[0].getSubjectX500Principal().getName();
        String inDn = certs[0].getIssuerX500Principal().getName();

        try {
            dn = dn.substring(dn.indexOf("=") + 1, dn.indexOf(","));
        } catch (StringIndexOutOfBoundsException e) {
            // With no comma, indexOf returns -1 and the two-argument substring throws. The
            // fallback keeps everything after the first '=', e.g. "CN=host" gives "host".
            dn = dn.substring(dn.indexOf("=") + 1);
        }

        try {
            inDn = inDn.substring(inDn.indexOf("=") + 1, inDn.indexOf(","));
        } catch (StringIndexOutOfBoundsException e) {
            inDn = inDn.substring(inDn.indexOf("=") + 1);
        }

        return sb.append("Subject: " + dn).append("\n" + "Issued by: " + inDn).toString();
    }

    void showTrustNotification(Intent notifIntent, String certSumStr) {
        PendingIntent pendingIntent = PendingIntent.getActivity(appContext, 0, notifIntent, 0);

       Notification notification = new Notification.Builder(appContext)
        .setContentTitle(appContext.getString(R.string.trust_notification))
        .setSmallIcon(R.drawable.ic_launcher)
        .setContentText(certSumStr) 
        .setContentIntent(pendingIntent)
        .setPriority(Notification.PRIORITY_MAX)
        .setAutoCancel(true)
        .build();
        // The fixed id means a later trust notification replaces an earlier one that is still
        // shown.
        notificationManager.notify(100509, notification);
    }
    
    Context getUiContext() {
        // A bound activity is preferred so the dialog opens in its task. Otherwise the application
        // context is used.
        return activity==null?appContext:activity;
    }

    /**
     * Ids come from one static counter under the pendingDecisions lock, so they are unique across
     * all instances.
     */
    private int registerDecision(PKTrustDecision pd) {
        int decisionId;
        
        synchronized (pendingDecisions) {
            decisionId = nextDecisionId;
            pendingDecisions.put(decisionId, pd);
            nextDecisionId++;
        }
        
        return decisionId;
    }

    /**
     * Opens a dialog asking the user to either allow the certificate chain to be loaded defined by the chain or not.
     * 
     * @param certificateChain
     *            The chain of certificates that is to be verified or not.
     * @throws CertificateException
     *             the given error reason, if the chain is blacklisted or the user does not trust it.
     */
    private synchronized void askUserToTrust(final X509Certificate[] certificateChain, String authType,
            final CertificateException errorReason) throws CertificateException {
        // A blacklisted chain is rejected with the given reason without showing any dialog.
        if (trustStore!=null && trustStore.isBlacklisted(certificateChain)){
            Log.e(TAG, "blacklisted cert found");
            throw errorReason;
        }
  
        // The decision is registered before the dialog is posted, so an answer can only arrive for
        // an id that is already in pendingDecisions.
        final PKTrustDecision trustDecision = new PKTrustDecision();
        final int decisionId = registerDecision(trustDecision);
        
        final String certificateSummary = buildCertificateSummary(certificateChain); 

            Log.d(TAG, "Handler's looper attached to thread " + handler.getLooper().getThread().getName());

            
            boolean posted = handler.post(new Runnable() {
                @Override
                public void run() {
                    Intent i = new Intent(getUiContext(), PKTrustActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // also started from the application context
                    // A distinct data URI per decision keeps intents for different decisions from
                    // comparing equal. This matters because the PendingIntent in
                    // showTrustNotification always uses request code 0.
                    i.setData(Uri.parse(PKTrustManager.class.getName() + "/" + decisionId));
                    i.putExtra(SDK_TRUST_INTENT_ID, decisionId);
                    i.putExtra (SDK_TRUST_CERT, certificateSummary);
                    // The title is set when any nested cause is a CertificateExpiredException. The
                    // top-level errorReason itself is not tested.
                    Throwable t = errorReason;
                    while (t.getCause() != null) {
                        t = t.getCause();
                        if (t instanceof CertificateExpiredException) {
                            i.putExtra(PKTrustManager.SDK_TRUST_TITLE, PKTrustManager.this.getUiContext().getResources().getString(R.string.trust_accept_expired));
                        }
                    }
                    try {
                        PKTrustManager.this.getUiContext().startActivity(i);
                    } catch (Exception e) {
                        Log.e(TAG, "startActivity: " + e);
                        // unable to start a new activity - try putting up a notification
                        PKTrustManager.this.showTrustNotification(i, certificateSummary);
                        
                    }
                }
            });

            Log.d(TAG, "posting decision for interaction: " + (posted ? "OK" : "failed"));

            Log.d(TAG, "waiting on " + decisionId);
            // wait for an answer from the user
            try {
                synchronized(trustDecision) {
                    // Object.wait(0) waits without limit, and a negative timeout throws
                    // IllegalArgumentException. If interactResult ran before this wait began, its
                    // notify is lost, but value is already set and is read below.
                    trustDecision.wait(decisionTimeoutMillis);
                }
            } catch (InterruptedException e) {
                Log.e(TAG, "interrupted waiting for user trust choice", e);
            }
            Log.d(TAG, "finished wait on " + decisionId + ", chose to " + (trustDecision.value == 3 ? "trust always" : "not trust"));
            // Any value other than 2, 3 or 4 rejects the chain, which includes no answer before
            // the timeout.
            switch (trustDecision.value) {
            case 3: // trust always
                trustAlways(certificateChain);
                break;
            case 2: // trust just this once
                break;
            case 4:
                // save the chain as bad so we can reject later
                blacklistCertificates(certificateChain);
                throw errorReason;
            default:
                throw errorReason;
            }
    }

    private synchronized void storePermissiveCertificates(final X509Certificate[] certificateChain) {
        if (trustStore == null) {
            return;
        }

        trustStore.storePermissiveTrustStores(certificateChain);

        // Rebuilding the key store after storing makes the newly approved chain pass the next
        // check without asking again.
        if (appTrustManager instanceof PKTrustManagerImpl) {
            ((PKTrustManagerImpl)appTrustManager).reload(trustStore.buildKeyStore());
            }
        }

    /**
     * A null store yields the platform default trust manager. An "AndroidCAStore" store returns
     * null, which makes the constructor throw IllegalStateException. Any other store is wrapped in
     * PKTrustManagerImpl.
     */
    static X509TrustManager createTrustManager(KeyStore store) throws NoSuchAlgorithmException, KeyStoreException {
        X509TrustManager result = null;

        if (store == null) {
            //use default Android key store
            TrustManagerFactory factory = TrustManagerFactory.getInstance(
                    TrustManagerFactory.getDefaultAlgorithm());
            Log.d(TAG, "default TMF: " + factory.getProvider().getName());
            factory.init((KeyStore)null);
            TrustManager[] trust_managers = factory.getTrustManagers();
            if (trust_managers != null) {
                int i, len = trust_managers.length;
                TrustManager tm;
                // the last X509TrustManager found wins
                for (i = 0; i < len; ++i) {
                    tm = trust_managers[i];
                    if (tm instanceof X509TrustManager) {
                        result = (X509TrustManager)tm;
                    }
                }
            }
        } else {
            boolean old = false;
            if (store != null) {
                if ("AndroidCAStore".equals(store.getType())) {
                    old = true;
                }
            }
            if (!old) {
                // wrap our own key store
                result = new PKTrustManagerImpl(store);
            } else {
                // initialise the Conscrypt factory with the platform CA store; no trust manager is returned
                TrustManagerFactoryImpl tmf = new TrustManagerFactoryImpl();
                tmf.engineInit(store);
                tmf.engineGetTrustManagers();
                result = null;
            }
        }

        return result;
    }

}
