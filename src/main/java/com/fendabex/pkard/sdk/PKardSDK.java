/*
 * A singleton client that binds to whichever token-service package is installed, forwards queries
 * and crypt requests to it over the IRemote binder, and passes the service's callbacks on to
 * registered event, policy and lock-screen listeners. A crypt request goes out through doCrypt and
 * is answered through cryptTransactionCompleted, which queues results on a static queue that
 * performCrypt polls by serial number. When screen lock is enabled, the instance registers for the
 * Application's activity lifecycle callbacks. It tracks foreground and background moves against a
 * 30-second task-switch window and starts PKScreenLockActivity from presentLockScreenIfNeeded.
 * Every get call adds a reference and finishedWithInstance removes one; at zero the binding is
 * released and the singleton is dropped. Screen-lock flags persist in default shared preferences,
 * and a recorded signature can persist in the private file autolock.sig.
 */
package com.fendabex.pkard.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.security.KeyChainException;
import android.view.WindowManager.LayoutParams;

import com.fendabex.pkard.conscrypt.KeyManagerImpl;
import com.fendabex.pkard.conscrypt.NativeCrypto;
import com.fendabex.pkard.conscrypt.OpenSSLEngine;
import com.fendabex.pkard.conscrypt.OpenSSLProvider;
import com.fendabex.pkard.conscrypt.TrustedCertificateStore;
import com.fendabex.pkard.sdk.tsspki.PKSignature;
import com.fendabex.pkard.sdk.tsspki.PKSignatureException;
import com.fendabex.pkard.sdk.tsspki.PKSignatureRecord;
import com.fendabex.pkard.service.IRemote;
import com.fendabex.pkard.util.Log;
import com.fendabex.pkard.util.MiscHelper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

public final class PKardSDK implements PKScreenLockActivity.PKScreenLockCallbacks,
        Application.ActivityLifecycleCallbacks {

    /**
     * Security provider inserted at position 1, either for the HTTPS feature or always by the
     * basic constructor; it is null when neither has run and after unregisterHTTPS.
     */
    private OpenSSLProvider provider = null;
    /**
     * Created lazily by bindPKardService and reused until onServiceDisconnected or release sets it
     * to null, which makes the next bind build a fresh one.
     */
    private ServiceConnection serviceConnection = null;
    /**
     * Binder proxy, set only in onServiceConnected and null before that and after a disconnect.
     * Most methods call it inside a try that also catches NullPointerException, so an unbound SDK
     * returns a default value instead of throwing.
     */
    private IRemote remote = null;
    /**
     * Activity used for screen lock; setScreenLockEnabled throws IllegalStateException while this
     * is null.
     */
    private Activity activity = null;
    private Context context = null;
    private ArrayList<PKardSDKFeatures> features;
    /**
     * Written by performCrypt and read-and-cleared by peekLastErrorCode.
     */
    private int lastErrorCode;
    /**
     * Static, so it is shared by every instance; peekLastError consumes it, and a later crypt call
     * overwrites any message not yet read.
     */
    private static String lastErrorMessage;

    /**
     * Set by every crypt result that arrives; presentLockScreenIfNeeded does nothing until at
     * least one has been received.
     */
    private boolean transactionReceived = false;
    /**
     * -1 until known; onTokenStateChanged refreshes it from the recorded signature's storage, and
     * a NoReader reader state puts it back to -1.
     */
    private int tokenState = -1;
    
    public final static String ACTION_PKARD_TOKEN_STATE = "com.fendabex.pkard.sdk.TOKEN_STATE";
    public final static String ACTION_PKARD_READER_STATE = "com.fendabex.pkard.sdk.READER_STATE";
    /**
     * Compared numerically with the service's reported level in checkServiceLevel, so it must stay
     * parseable as an int.
     */
    public final static String MY_SDK_INTERFACE_LEVEL = "4";
    
    /**
     * These three keys select which identity list getObjectAliases(int, String) asks the service
     * for.
     */
    public final static String OBJ_SOFT_KEY = "SOFT";
    public final static String OBJ_TOKEN_KEY = "TOKEN";
    public final static String OBJ_DERIVED_KEY = "DERIVED";

    public  static final String EXTRA_TOKEN_STATE = "TokenState";
    public  static final String EXTRA_READER_STATE = "ReaderState";
    public  static final String EXTRA_USB_DEVICE = "UsbDevice";
    public  static final String EXTRA_USB_PRODUCT_NAME = "UsbProductName";
    public  static final String EXTRA_USB_MANUFACTURER_NAME = "UsbManufacturerName";
    public  static final String EXTRA_USB_SERIALNUMBER_NAME = "UsbSerialNumberName";
    public  static final String EXTRA_TOKEN_NAME = "TokenName";
    public  static final String EXTRA_TOKEN_TYPE = "TokenType";
    
    /**
     * Values passed to NativeCrypto.FIPS_mode_set; isFipsMode treats any value above zero as on.
     */
    public static final int FIPS_MODE_OFF = 0;
    public static final int FIPS_MODE_ON = 1;
    public static final int FIPS_MODE_SUITEB = 2;
    
    /**
     * Last lifecycle step seen for a non-exempt activity, taken from the ACTIVITY_* constants;
     * onActivityStarted reads it when deciding whether a start is a switch within the app.
     */
    private static int activityState;

    private static final String logTag = PKardSDK.class.getSimpleName();

    /**
     * Shared by every getter; created only when null, so the features of the first successful
     * constructor call are the ones in force.
     */
    private static PKardSDK _instance = null;
    /**
     * Incremented by each get call through incrementReferences and decremented by
     * finishedWithInstance; release runs when it reaches zero.
     */
    private static int _rc = 0;
    /**
     * Holds the return value of FIPS_mode_set from the constructor, or the mode given to
     * setFipsMode when that native call succeeds.
     */
    private static int fipsMode = FIPS_MODE_OFF;
    /**
     * True when a bound activity already carried FLAG_SECURE, so that disabling screen lock does
     * not clear a flag the app set itself; nothing here sets it back to false.
     */
    private static boolean secureWindow = false;
    /**
     * Set to the app's package when the service connects; stamped into every crypt transaction as
     * clientAuth and used to unregister the listener in release.
     */
    private static String clientPackageName = "";

    /**
     * Component of the connected service; cryptTransactionCompleted compares each result's
     * clientAuth with its flattened string.
     */
    private ComponentName serviceComponent = null;

    /**
     * Held by doCrypt for the whole send-and-wait, so crypt requests on this instance run one at a
     * time.
     */
    private Object cryptLock = new Object();

    public int getLockScreenLogoRes() {
        return lockScreenLogoRes;
    }

    public void setLockScreenLogoRes(int lockScreenLogoRes) {
        this.lockScreenLogoRes = lockScreenLogoRes;
    }

    public int getLockScreenBackgroundRes() {
        return lockScreenBackgroundRes;
    }

    public void setLockScreenBackgroundRes(int lockScreenBackgroundRes) {
        this.lockScreenBackgroundRes = lockScreenBackgroundRes;
    }

    public int getLockScreenTextColor() {
        return lockScreenTextColor;
    }

    public void setLockScreenTextColor(int lockScreenTextColor) {
        this.lockScreenTextColor = lockScreenTextColor;
    }

    public int getLockScreenButtonColor() {
        return lockScreenButtonColor;
    }

    public void setLockScreenButtonColor(int lockScreenButtonColor) {
        this.lockScreenButtonColor = lockScreenButtonColor;
    }

    /**
     * Resource ids for the lock screen's logo, background, text and button colours; the getters
     * and setters above expose them, and these are the defaults.
     */
    private int lockScreenLogoRes = R.drawable.subrosa_512;
    private int lockScreenBackgroundRes = android.R.color.white;
    private int lockScreenTextColor = android.R.color.white;
    private int lockScreenButtonColor = R.color.fendabex_red;

    /**
     * Binder stub registered with the service in onServiceConnected; its callbacks arrive from the
     * service and are forwarded to the static listener maps, skipping null entries.
     */
    private PKRemoteListener.Stub remoteListener = new PKRemoteListener.Stub() {

        @Override
        public void onCredentialAdded(String storageAlias) {
            // A null storage alias is never forwarded; each listener receives added=true with the
            // alias.
            Log.d(logTag, "notify listeners: key storage added "+storageAlias);
            synchronized (eventListeners){
                for (PKardSDKEvents listener : eventListeners.keySet()) {
                    if (listener == null || storageAlias == null)
                        continue;
                    listener.onKeyStorageChanged(true, storageAlias);
                }
            }

        }

        @Override
        public void onCredentialRemoved(String storageAlias) {
            // The same as onCredentialAdded but with added=false.
            Log.d(logTag, "notify listeners: key storage removed "+storageAlias);
            synchronized (eventListeners){
                for (PKardSDKEvents listener : eventListeners.keySet()) {
                    if (listener == null || storageAlias == null)
                        continue;
                    listener.onKeyStorageChanged(false, storageAlias);
                }
            }
        }

        @Override
        public void onPKardServiceAvailabilityChanged(boolean isAvailable) {
            // On loss of availability each listener hears onPKardDisconnected and
            // presentLockScreenIfNeeded runs once per listener; that method's own guards decide
            // whether a lock screen actually appears.
            Log.d(logTag, "service availability changed");
            synchronized (eventListeners){
                for (PKardSDKEvents listener : eventListeners.keySet()) {
                    if (listener == null)
                        continue;
                    if (isAvailable) {
                        listener.onPKardConnected();
                    } else {
                        listener.onPKardDisconnected();
                        presentLockScreenIfNeeded();
                    }
                }
            }
        }

        @Override
        public void onPolicyChanged(String key) {
            // Forwards the changed policy key unchanged to every registered policy listener.
            Log.d(logTag, "received policy update");
            synchronized (policyListeners){
                for (PKardSDKPolicyCallback listener : policyListeners.keySet()) {
                    if (listener == null)
                        continue;
                    listener.onPolicyChanged(key);
                }
            }
        }

        @Override
        public void cryptTransactionCompleted(PKCryptTransaction crypt)
        {
            // A result is queued for performCrypt only when its clientAuth differs from the
            // connected component's flattened name. Either way it marks transactionReceived and
            // may feed auto lock. The queue is unbounded, so offer fails only at its capacity
            // limit.
            Log.d(logTag, "received transaction " + crypt.serialNo);
        	
            if (!crypt.clientAuth.equals(serviceComponent.flattenToString())) {
                if (!transactionQueue.offer(crypt))
                    Log.e(logTag, "received result tansaction, but failed to queue it");
            }
        	
            transactionReceived = true;
           
            // With auto lock on, the first error-free result becomes the recorded signature used
            // to decide later locks.
            if (autoScreenLockEnabled) {
                saveScreenLockSignatureFromTransaction(crypt);
            }
        }

        @Override
        public void onTokenStateChanged(int tokenState) {
            // The parameter is only logged: the stored state is re-read from the service for the
            // recorded signature's storage. The instance monitor is taken before lockStateLock,
            // the same order onLockScreenStateChanged uses.
            synchronized (PKardSDK.this) {
                Log.d(logTag, "TokenState ==> " + tokenState);
                if (PKSignatureRecord.getRecordedSignature() != null) {
                    //background or other thread might be forcing lock, even when its not a real lock state change, so check the state of the true condition
                    if ((PKardSDK.this.tokenState = getRecordedTokenState()) != TokenStatus.kTokenStateReadyForUse) {
                        presentLockScreenIfNeeded();
                    } else {
                        Log.d(logTag, "skipping lock screen, state doesn't require lock");
                    }
                } else {
                    Log.d(logTag, "skipping lock screen, no recorded signature");
                }
            }
        }

        @Override
        public void onReaderStateChanged(int readerState) {
            Log.d(logTag, "ReaderState ==> " + readerState);
            // Only NoReader changes the cached state here, resetting it to -1; other reader states
            // are just logged.
            if (readerState == ReaderStatus.NoReader)
                PKardSDK.this.tokenState = -1;
        }

    };

    /**
     * Returns the same stub that onServiceConnected registers with the service.
     */
    public PKRemoteListener.Stub getRemoteListener() {
        return remoteListener;
    }

    /**
     * With no recorded signature the alias is null and -1 comes back without a service call.
     * Otherwise the storage name is decoded from the alias and passed to getTokenState, which also
     * yields -1 when unbound or failing. The token name is fetched only for the log line.
     */
    private int getRecordedTokenState() {
        PKSignature sig = PKSignatureRecord.getRecordedSignature();
        String alias = (sig != null) ? sig.mAlias : null;
        String storage = MiscHelper.getDecodedAliasFromAlias(alias);
        int state = -1;
        if (alias != null) {
            String tokenName = getTokenNameForIdentity(alias);
            if (tokenName == null) tokenName = "(removed)";
            state = getTokenState(storage);
            Log.d(logTag, "state  for " + tokenName + " = " + state);
        }
        return state;
    }

	/**
	 * Returns early unless a crypt result has arrived, screen lock is on, a signature is recorded
	 * and the app is not marked as in background. After that, an activity must be bound. Either
	 * lockState is 4, or lockState is outside 1 to 3 and the token is not ready for use or the
	 * unlock grace time has passed. Example: lockState 0, token ready, unlocked 10 s ago, so
	 * lastUnlockTime is 20 s ahead, and no lock follows. lockState becomes 1 before the activity
	 * starts, so repeat calls return early until the state changes.
	 */
	private void presentLockScreenIfNeeded() {
        synchronized (lockStateLock) {
            long now = System.currentTimeMillis();
            if (transactionReceived == false || !screenLockEnabled
                    || PKSignatureRecord.signatureRecorded() == false || inBackground) {
                Log.d(logTag, "skipping screen lock: enabled? " + screenLockEnabled);
                Log.d(logTag, "skipping screen lock: should lock? " + transactionReceived);
                Log.d(logTag, "skipping screen lock: sig recorded? " + PKSignatureRecord.signatureRecorded());
                Log.d(logTag, "skipping screen lock: foreground? " + (inBackground ? false : true));
                return;
            } else {
                Log.d(logTag, "check if lock screen is needed, lock state ==> " + lockState);
            }

            if (activity == null
                    || !(lockState == 4
                            || lockState != 1 && lockState != 2 && lockState != 3
                            && (tokenState != TokenStatus.kTokenStateReadyForUse || now > lastUnlockTime))) {
                Log.d(logTag, "skipping lock");
                return;
            }

            lockState = 1;
            Log.d(logTag, "Present Lock Screen!!");
            final Intent intent = new Intent(context,
                    PKScreenLockActivity.class);
            activity.startActivity(intent);
        }
	}

	/**
	 * When true, the first error-free crypt result is recorded as the signature and saved to
	 * autolock.sig; it is loaded from and saved to preferences.
	 */
	private boolean autoScreenLockEnabled;
    private boolean screenLockEnabled;
    /**
     * Time before which a ready token does not trigger a lock; set to construction time, then to
     * 30 s after each unlock, reset or state 4.
     */
    private long lastUnlockTime;



    /**
     * Features are applied in list order, and each has process-wide effects: FIPS mode, provider
     * insertion, service binding, lifecycle registration. If binding fails for PKARD_SCARD the
     * constructor throws, so getInstance never assigns _instance. enableEntrust reaches the
     * service only if remote is already set; it stays null until onServiceConnected runs.
     */
    private PKardSDK(Activity act, ArrayList<PKardSDKFeatures> features) throws PKardNotAvailableException {
        this.features = features;
        this.activity = act;
        // Adding the activity's package makes its lifecycle events count toward lock decisions in
        // the callbacks below.
        allowedPackages.add(activity.getPackageName());

        LayoutParams params = activity.getWindow().getAttributes();
        // Remembers that the app itself set FLAG_SECURE, so setScreenLockEnabled(false) leaves
        // that flag in place.
        if ((params.flags & LayoutParams.FLAG_SECURE) == LayoutParams.FLAG_SECURE) {
            secureWindow = true;
        }
        context = act.getApplicationContext();
        lastUnlockTime = System.currentTimeMillis();
        autoScreenLockEnabled = false;

        if (this.features != null) {
            for (PKardSDKFeatures feature : this.features ) {
                if (feature == PKardSDKFeatures.PKARD_FIPS) {
                    // Keeps whatever FIPS_mode_set returns, so isFipsMode reports the native
                    // result rather than the requested mode.
                    fipsMode = NativeCrypto.FIPS_mode_set(FIPS_MODE_ON);
                } else if (feature == PKardSDKFeatures.PKARD_HTTPS) {
                    provider = new OpenSSLProvider();
                    boolean isOpenSslProviderInstalled = false;
                    Provider [] providers = Security.getProviders();
                    // A single pass removes the SRP provider and notes whether a provider named
                    // like ours is already installed, so ours is inserted at most once;
                    // getProviders returns an array, so removing during the loop does not disturb
                    // it.
                    for (Provider element : providers) {
                        if (element.getName().equals("SRP")) {
                            // the SRP provider is not used together with our trust manager
                            Security.removeProvider("SRP");
                            Log.d(logTag, "JSSE List: found and removed " + element.getName());
                        }
                        else {
                            if (element.getName().equals(provider.getName())) {
                                isOpenSslProviderInstalled = true;
                            }
                            Log.d(logTag, "JSSE List: " + element.getName());
                        }
                    }
                    if (!isOpenSslProviderInstalled) {
                        Log.d(logTag, "inserting PK security provider");
                        // Position 1 makes this the most preferred provider for every later JCA
                        // and JSSE lookup in the process.
                        Security.insertProviderAt(provider, 1);
                    }
                } else if (feature == PKardSDKFeatures.PKARD_SCARD) {
                    if (!bindPKardService()) {
                        throw new PKardNotAvailableException("service not bound");
                    }
                } else if (feature == PKardSDKFeatures.PKARD_SCREENLOCK) {
                    screenLockEnabled = true;
                    // The activity is already set above, so this call registers lifecycle
                    // callbacks instead of throwing, and it writes enableScreenLock=true to
                    // preferences.
                    setScreenLockEnabled(screenLockEnabled);

                } else if (feature == PKardSDKFeatures.PKARD_ENTRUST_IDENTITYGUARD) {
                    enableEntrust(true);
                }
            }
        }
        // Runs after the features, so stored preferences override the defaults set above.
        // restoreSavedSignature depends on autoScreenLockEnabled as loaded here, so the order of
        // these two calls matters.
        loadPreferences();
        restoreSavedSignature();
    }

    // Secondary private constructor for getBasicInstance() calls, used when
    // the application does NOT need to be bound to an Activity but simply
    // needs a reference to the PKardSDK for calls like getIdentities(),
    // getCertificate(), etc.
    private PKardSDK(Context act) throws PKardNotAvailableException {
        // Unlike the feature constructor, this one always inserts the provider and always binds.
        // It restores no saved signature. activity is set only when the given context is an
        // Activity, so screen-lock calls throw otherwise.
        lastUnlockTime = System.currentTimeMillis();
        autoScreenLockEnabled = false;
        this.context = act;
        if (act instanceof Activity)
            activity = (Activity) act;

        provider = new OpenSSLProvider();
        // Security.insertProviderAt returns -1 and leaves the list alone when a provider of that
        // name is already installed, so a second basic instance does not add a duplicate.
        Security.insertProviderAt(provider, 1);
        Provider [] providers = Security.getProviders();
        for (Provider element : providers) {
            if (element.getName().equals("SRP")) {
                // the SRP provider is not used together with our trust manager
                Security.removeProvider("SRP");
                Log.d(logTag, "JSSE List: found and removed " + element.getName());
            }
        }

        // A failed bind throws, so getBasicInstance leaves _instance null and the next call tries
        // again.
        if (!bindPKardService()) {
            throw new PKardNotAvailableException("service not bound");
        }
        loadPreferences();
    }

    /**
     * Synchronized on the class together with getBasicInstance and finishedWithInstance. When an
     * instance already exists, including one built by getBasicInstance, the features argument has
     * no effect. Every call counts a reference that finishedWithInstance must balance.
     */
    public static synchronized PKardSDK getInstance(Activity activity,
            ArrayList<PKardSDKFeatures> features) throws PKardNotAvailableException {

        if (_instance == null)
            _instance = new PKardSDK(activity, features);

        incrementReferences();

        return _instance;
    }

    /**
     * Shares the singleton with getInstance; each call counts one reference.
     */
    public static synchronized PKardSDK getBasicInstance(Context act) throws PKardNotAvailableException {

        if (_instance == null)
            _instance = new PKardSDK(act);

        incrementReferences();

        return _instance;
    }

    /**
     * Never creates an instance: with none it returns null and registers nothing. Otherwise it
     * counts a reference and adds the listener, which addEventListener tells connected at once if
     * the service is up and unlocked.
     */
    public static PKardSDK getCurrentInstance(PKardSDKEvents listener) {
        if (_instance != null) {
            synchronized(_instance) {
                incrementReferences();
            }

            _instance.addEventListener(listener);
        }

        return _instance;
    }

    /**
     * Returns null when no instance exists; otherwise it counts one reference that
     * finishedWithInstance must balance.
     */
    public static PKardSDK getCurrentInstance() {
        if (_instance != null) {
            synchronized(_instance) {
                incrementReferences();
            }
        }

        return _instance;
    }

    public static synchronized boolean isSingletonReady() {
        return (_instance != null);
    }

    /**
     * Releasing at zero unbinds the service and drops the instance, so the next get call makes a
     * new one that binds again.
     */
    public static synchronized void finishedWithInstance() {
        // Example: two get calls raise the count to 2; the first finishedWithInstance leaves 1 and
        // keeps the binding, the second reaches 0 and releases. _instance is cleared before
        // release, so the next get builds a new instance.
        if (_instance != null) 
            _rc--;

        if (_rc == 0 && _instance != null) {
            Log.d(logTag, "no more references to sdk singleton, calling finished");
            PKardSDK released = _instance;
            _instance = null;
            released.release();
        }
    }
    
    /**
     * A negative count restarts at 1; otherwise it adds one, so 0 becomes 1 and -3 becomes 1.
     */
    private static void incrementReferences()
    {
        if (_rc < 0)
            _rc = 1;
        else
            _rc++;
    }

    /**
     * Looks the key up by alias in the OpenSSL engine named "pkard"; a null alias throws before
     * the engine is touched, and InvalidKeyException is rethrown wrapped in KeyChainException.
     */
    public static PrivateKey getPrivateKey(Context context, String alias) throws KeyChainException,
            InterruptedException {
        if (alias == null) {
            throw new NullPointerException("alias == null");
        }
        try {
            return OpenSSLEngine.getInstance("pkard").getPrivateKeyById(alias);
        } catch (InvalidKeyException e) {
            throw new KeyChainException(e);
        }
    }

    /**
     * Parses the bytes with the X.509 CertificateFactory; a parse failure becomes an
     * AssertionError, which is an Error, so callers catching CertificateException do not see it.
     */
    public static X509Certificate toCertificate(byte[] bytes) {
        if (bytes == null) {
            throw new IllegalArgumentException("bytes == null");
        }
        try {
            CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
            return (X509Certificate) certFactory.generateCertificate(new ByteArrayInputStream(bytes));
        } catch (CertificateException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Presence is decided only by whether getPackageInfo throws NameNotFoundException;
     * GET_SERVICES affects only what the returned info contains. The checks below work the same
     * way for other package names.
     */
    public static boolean isPKardInstalled(Context context) {
        boolean isPKard = false;
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo("com.fendabex.pkard.service",
                    PackageManager.GET_SERVICES);
            isPKard = true;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return (isPKard);
    }

    public static boolean isPKardLegacyInstalled(Context context) {
        boolean isPKard = false;
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo("com.fendabex.pkard.service.legacy",
                    PackageManager.GET_SERVICES);
            isPKard = true;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return (isPKard);
    }

    public static boolean isSubRosaBasicInstalled(Context context) {
        boolean isPKard = false;
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo("com.fendabex.pkard.subrosa.basic",
                    PackageManager.GET_SERVICES);
            isPKard = true;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return (isPKard);
    }

    public static boolean isPKardGoodInstalled(Context context) {
        boolean isPKard = false;
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo("com.fendabex.pkard.good",
                    PackageManager.GET_SERVICES);
            isPKard = true;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return (isPKard);
    }

    public static boolean isPKardKnoxInstalled(Context context) {
        boolean isPKard = false;
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo("com.fendabex.pkard.knox",
                    PackageManager.GET_SERVICES);
            isPKard = true;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return (isPKard);
    }

    public static boolean isSubRosaInstalled(Context context) {
        boolean isPKard = false;
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo("com.fendabex.pkard.subrosa",
                    PackageManager.GET_SERVICES);
            isPKard = true;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return (isPKard);
    }

    public static boolean isPKardR2SInstalled(Context context) {
        boolean isPKard = false;
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo("com.fendabex.pkard.r2s",
                    PackageManager.GET_SERVICES);
            isPKard = true;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return (isPKard);
    }

    /**
     * Checks for common signs of a rooted device: an installed Superuser
     * app, a build signed with test-keys, or an "su" binary in one of the
     * usual locations.
     * 
     * @throws PKardDeviceRootedException
     */
    public static void isDeviceRooted() throws PKardDeviceRootedException {

        // The checks run in this order and the first match throws; the exception message names
        // that check, and the method returns normally when none match.
        File binary = new File("/system/app/Superuser.apk");
        if (binary.exists()) {
            throw new PKardDeviceRootedException("SuperUser app is installed");
        }

        // Check device build type, some rooted devices are built in or by
        // carrier that leave the build type as "test-keys"
        String buildTags = Build.TAGS;
        // Build.TAGS can be null, hence the null check before the substring test.
        if (buildTags != null && buildTags.contains("test-keys")) {
            throw new PKardDeviceRootedException("Build is signed with test-keys");
        }

        if (hasSuExecutable("su")) {
            throw new PKardDeviceRootedException("su executable located");
        }
    }

    /**
     * Tests only whether a file with that name exists in each directory, not whether it is
     * executable, and stops at the first hit.
     */
    private static boolean hasSuExecutable(String binary) {
        boolean executableExists = false;
        final String[] locationsToSearch = { "/sbin/", "/system/bin/", "/system/xbin/", "/data/local/xbin/", "/data/local/bin/", "/system/sd/xbin/", "/system/bin/failsafe/", "/data/local/", "/system/", "/system/bin/.ext/" };

        for (String location : locationsToSearch) {
            File testFile = new File(location + binary);
            if (testFile.exists()) {
                executableExists = true;
                break;
            }
        }
        return executableExists;
    }

    /**
     * This method encapsulates our service binding call
     * 
     * @return boolean: true if binding succeeded
     */
    private boolean bindPKardService() {
        // One connection object is reused until onServiceDisconnected or release sets it to null.
        if (serviceConnection == null) {
            // serviceConnection is an anonymous inner class
            // of this class
            serviceConnection = new ServiceConnection() {

                @Override
                // this callback method is called by the android
                // runtime when we are
                // officially bound to the service; the IBinder
                // can be used to get ahold of
                // our service for remote procedure calls
                public void onServiceConnected(ComponentName componentName, IBinder iservice) {
                    Log.d(logTag, "A service has been connected: " +
                            componentName.flattenToString());
                    // The component is recorded first because cryptTransactionCompleted compares
                    // against it. addListener runs before initialize, and listeners hear
                    // onPKardConnected only when isContextLocked is false, asked once per
                    // listener. Exceptions are only logged and remote stays set.
                    serviceComponent = componentName;

                    remote = IRemote.Stub.asInterface(iservice);
                    clientPackageName = context.getPackageName();
                    try {
                        remote.addListener(clientPackageName, remoteListener);
                        remote.initialize();

                        // now tell the listeners
                        synchronized (eventListeners){
                            for (PKardSDKEvents listener : eventListeners.keySet()) {
                                if (listener == null)
                                    continue;

                                if (!remote.isContextLocked()) {
                                    listener.onPKardConnected();
                                }
                            }
                        }
                    } catch (NullPointerException
                            | RemoteException
                            | IllegalStateException
                            | IllegalArgumentException e) {
                        Log.e(logTag, "exception: getting service stub", e);
                    }
                }

                @Override
                public void onServiceDisconnected(ComponentName componentName) {
                    // All three fields are cleared so the bindPKardService call below builds a new
                    // connection and takes the remote == null branch to bind again.
                    remote = null;
                    serviceConnection = null;
                    serviceComponent = null;
                    
                	synchronized (eventListeners){
                        for (PKardSDKEvents listener : eventListeners.keySet()) {
                            if (listener ==null)
                                continue;
                            listener.onPKardDisconnected();
                        }
                	}
                	Log.e(logTag, "Service has unexpectedly disconnected");
                    
                    // try reconnect
                    bindPKardService();
                }

            };
        }

        // bind to the token service of whichever PKard package is installed
        if (remote == null) { 
            Intent intent = new Intent();
                      
            // If the host app is one of three service packages, it binds to its own package.
            // Otherwise the first installed package wins, checked in the order written here. With
            // several installed, an earlier check shadows the later ones; with none, it returns
            // false without binding.
            String packageName = getApplicationContext().getPackageName();
            if (packageName.equals("com.fendabex.pkard.service") ||
                    packageName.equals("com.fendabex.pkard.subrosa")||
                            packageName.equals("com.fendabex.pkard.r2s")) {
                Log.d(logTag, "Try binding with " + packageName);
            }
            else if (isPKardInstalled(getApplicationContext())) {
                Log.d(logTag, "Try binding with Sub Rosa (standard)");
                packageName = "com.fendabex.pkard.service";
            }
            else if (isSubRosaInstalled(getApplicationContext())) {
                Log.d(logTag, "Try binding with Sub Rosa (standard)");
                packageName = "com.fendabex.pkard.subrosa"; 
            }
            else if (isSubRosaBasicInstalled(getApplicationContext())) {
                Log.d(logTag, "Try binding with Sub Rosa (standard)");
                packageName = "com.fendabex.pkard.subrosa.basic"; 
            }
            else if (isPKardGoodInstalled(getApplicationContext())) {
                Log.d(logTag, "Try binding with PKard Good");
                packageName = "com.fendabex.pkard.good";  
            }
            else if (isPKardKnoxInstalled(getApplicationContext())) {
                Log.d(logTag, "Try binding with PKard Knox");
                packageName = "com.fendabex.pkard.knox";  
            }
            else
                return false;
            
            // The service class name is the same in every package; BIND_AUTO_CREATE starts the
            // service if needed. A true result only means the request was accepted: remote stays
            // null until onServiceConnected runs.
            intent.setClassName(packageName, "com.fendabex.pkard.service.PKardTokenService");
            boolean success = getApplicationContext().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            
            if (success) {
                Log.d(logTag, "bound to service");
                return true;
            }
            else {
                Log.d(logTag, "Service is NOT running.");
                return false;
            }
      
        } else {
            // Already connected, so it reports success without binding again.
            return true;
        }
    }

    /**
     * Returns 2 when no level is reported, which also covers an unbound or failing service since
     * getPKardInterfaceLevel then returns null. Otherwise -1 means the service is newer, 1 older,
     * 0 equal. Example: service "3" against "4" gives 1. A non-numeric level throws
     * NumberFormatException.
     */
    public int checkServiceLevel()
    {
        String libLevelStr = getPKardInterfaceLevel();
        if (libLevelStr == null) {
            // service does not report an interface level
            return 2;
        } else {
            int serviceLevel = Integer.parseInt(libLevelStr);
            int thisLevel = Integer.parseInt(MY_SDK_INTERFACE_LEVEL);

            if (serviceLevel > thisLevel) {
                return -1;
            } else if (serviceLevel < thisLevel) {
                return 1;
            } else {
                return 0;
            }
        }
    }

    public void clearLockState(String storage, int state) {
        try {
            // Failures, including a null remote, are only logged; the caller gets no signal.
            remote.clearLockState(storage, state);
        } catch (RemoteException | IllegalStateException | IllegalArgumentException | NullPointerException e) {
            Log.d(logTag, "failed to clear lock state");
        }
    }

    /**
     * Hands the transaction to the service and blocks until its result
     * arrives or the wait times out.
     * 
     * @param crypt the transaction to perform
     * @return the completed transaction
     */
    public PKCryptTransaction doCrypt(PKCryptTransaction crypt)
    {
    	// only one active transaction at a time
        synchronized(cryptLock) {
        	// The lock is held for up to the full 20 s wait, so a second caller blocks until the
        	// first call returns.
        	return performCrypt(crypt);
        }
    }

    /**
     * Mode 1 decrypts and mode 0 encrypts, as the logs show; other modes send nothing. A request
     * is sent only when its input buffer is non-null and non-empty, its declared length equals the
     * array length and keyAlias is set. Example: cipherTextLength 128 with a 128-byte cipherText
     * is sent; 127 is not, and a fresh transaction comes back.
     */
    private PKCryptTransaction performCrypt(PKCryptTransaction crypt)
    {
        boolean validInput = false;
    	int serialNo = -1;
    	PKCryptTransaction returnXaction = new PKCryptTransaction();

        Log.d(logTag, "doCrypt");
        // expireTime is fixed before the send, so time spent inside remote.crypt counts against
        // the 20 s.
        int cryptTimeWait = 20000;

        // Every outgoing transaction carries this app's package name as clientAuth.
        crypt.clientAuth = clientPackageName;

        long expireTime = System.currentTimeMillis() + cryptTimeWait;
        if (crypt.mode == 1) {
            Log.d(logTag, "doCrypt: MODE_DEC");
            if (crypt.cipherText != null) {
                if (crypt.cipherText.length > 0) {
                    if (crypt.cipherTextLength == crypt.cipherText.length) {
                        if (crypt.keyAlias != null) {
                            validInput = true;
                            
                            try {
                                // The serial number returned here is the only key used to pick
                                // this call's result out of the queue.
                                serialNo = remote.crypt(crypt);
                            } catch (RemoteException | IllegalStateException | IllegalArgumentException | NullPointerException e) {
                                // A send failure returns at once with the exception's message,
                                // copying the fresh transaction's errorCode into lastErrorCode.
                                returnXaction.errorMessage = e.getMessage();
                                lastErrorMessage = returnXaction.errorMessage;
                                lastErrorCode = returnXaction.errorCode;
                                return returnXaction;
                            }
                        }
                    }
                }
            }

            if (validInput) {
                try {
                    Log.d(logTag, "waiting on transaction " + serialNo);
                    long start = System.currentTimeMillis();
                    // Polls every 100 ms until expireTime; a result arriving about 350 ms after
                    // the send is found within four or five peeks.
                    while (System.currentTimeMillis() <= expireTime) {

                        // Only the queue head is inspected. A head with another serial is the
                        // result of an earlier call that timed out: it is dropped, and is never
                        // this call's result.
                        returnXaction = transactionQueue.peek();
                        if (returnXaction != null)
                        {
                            if (returnXaction.serialNo == serialNo) {
                                // take removes the element just peeked, because the remote
                                // listener only adds at the tail.
                                transactionQueue.take();
                                Log.d(logTag, String.format(
                                        "DoCrypt(): Transaction completed - SerialNo == %d",
                                        returnXaction.serialNo));
                                break;
                            }
                            transactionQueue.remove(returnXaction);
                            returnXaction = null;
                        }
                        // When the loop ends by timeout, returnXaction is null: either the queue
                        // was empty or the last non-matching head was reset.
                        Thread.sleep(100);
                    }
                    Log.d(logTag, "waited for transaction " + serialNo + ": " + (System.currentTimeMillis()-start) + "ms");
                } catch (InterruptedException ie) {
                    Log.e(logTag,
                            "interrupted waiting for transaction result for serial: " + serialNo);
                }
            }
        } else if (crypt.mode == 0) {
            Log.d(logTag, "doCrypt: MODE_ENC");
            if (crypt.clearText != null) {
                if (crypt.clearText.length > 0) {
                    if (crypt.clearTextLength == crypt.clearText.length) {
                        if (crypt.keyAlias != null) {
                            Log.d(logTag, "input OK");
                            validInput = true;
                            try {
                                Log.d(logTag, "request processing...");
                                serialNo = remote.crypt(crypt);
                            } catch (RemoteException | IllegalStateException | IllegalArgumentException | NullPointerException e) {
                                returnXaction.errorMessage = e.getMessage();
                                lastErrorMessage = returnXaction.errorMessage;
                                lastErrorCode = returnXaction.errorCode;
                                return returnXaction;
                            }
                        }
                    }
                }
            }

            if (validInput) {
                try {
                    Log.d(logTag, "waiting on transaction " + serialNo);
                    long start = System.currentTimeMillis();
                    // Same wait-and-match loop as decryption, against the serial from the encrypt
                    // request.
                    while (System.currentTimeMillis() <= expireTime) {
                        
                        returnXaction = transactionQueue.peek();
                        if (returnXaction != null)
                        {
                            if (returnXaction.serialNo == serialNo) {
                                transactionQueue.take();
                                Log.d(logTag, String.format(
                                        "DoCrypt(): MODE_ENC Transaction completed - SerialNo == %d",
                                        returnXaction.serialNo));
                                break;
                            }
                            transactionQueue.remove(returnXaction);
                            returnXaction = null;
                        }
                        
                        Thread.sleep(100);
                    }
                    Log.d(logTag, "waited for transaction " + serialNo + ": " + (System.currentTimeMillis()-start) + "ms");
                    
                } catch (InterruptedException ie) {
                    Log.e(logTag,
                            "interrupted waiting for transaction result for serial: " + serialNo);
                }
            } else {
                // Invalid encrypt input is logged here; invalid decrypt input returns a fresh
                // transaction without a log line.
                Log.d(logTag, "invalid input param for request");
            }
        }

        // Nothing matched or nothing was sent, so the caller still gets a non-null transaction.
        if (returnXaction == null) {
            returnXaction = new PKCryptTransaction();
        }

        // A result whose keyAlias is "DNE" gets the timeout message; keyAlias must be non-null
        // here.
        if (returnXaction.keyAlias.equals("DNE")) {
            returnXaction.errorMessage = "timed out waiting for crypt result";
        }
        // Both last-error fields are overwritten on every path that reaches here, including
        // successes with a null message.
        lastErrorMessage = returnXaction.errorMessage;
        lastErrorCode = returnXaction.errorCode;
        return returnXaction;

    }

    /**
     * Static and unbounded, shared by every instance: cryptTransactionCompleted fills it and
     * performCrypt drains it. A result nobody claims stays until a later call drops it as a
     * non-matching head.
     */
    private static BlockingQueue<PKCryptTransaction> transactionQueue = new LinkedBlockingQueue<PKCryptTransaction>();

    /**
     * Does nothing when unbound; service errors are only logged.
     */
    public void activateWithCode(String code)
    {

        try {
            if (remote != null) {
                remote.activateWithCode(code);
            }

        } catch (RemoteException | IllegalStateException  | IllegalArgumentException | NullPointerException e) {
            Log.e(logTag, "remote exception: activateWithCode", e);
        }
    }

    /**
     * Both maps serve as sets, each key mapped to itself, and are static so registrations outlive
     * a released instance. The explicit synchronized blocks make check-then-put and iteration
     * atomic with the callbacks.
     */
    private static Map<PKardSDKEvents,PKardSDKEvents> eventListeners = new ConcurrentHashMap<PKardSDKEvents, PKardSDKEvents>();
    private static Map<PKardSDKPolicyCallback, PKardSDKPolicyCallback> policyListeners = new ConcurrentHashMap<PKardSDKPolicyCallback, PKardSDKPolicyCallback>();
    /**
     * Duplicates are ignored. A new listener hears onPKardConnected immediately when the service
     * is bound and its context is unlocked, since it would otherwise miss the earlier connect.
     */
    public void addEventListener(PKardSDKEvents event) {
        if (event == null || !(event instanceof PKardSDKEvents)) {
            Log.d(logTag, "cant add null event listener");
            return;
        }

        synchronized (eventListeners){
            if (!eventListeners.containsKey(event)) {
                eventListeners.put(event, event);
                try {
                    if (remote != null && !remote.isContextLocked()) {
                        event.onPKardConnected();
                    }
                } catch (RemoteException | IllegalStateException | IllegalArgumentException | NullPointerException e) {
                    Log.d(logTag, "unable to detect service availability for new subscriber");
                }
            }
        }
    }

    /**
     * Returns false for a listener that is not registered; a null argument throws
     * NullPointerException because ConcurrentHashMap rejects null keys.
     */
    public boolean removeEventListener(PKardSDKEvents event) {
        synchronized (eventListeners) {
            Object registered = eventListeners.get(event);
            if (registered == null) {
                return false;
            }
            return eventListeners.remove(registered) != null;
        }
    }
    
    /**
     * Re-adding a listener is ignored; a null argument throws NullPointerException from the map.
     */
    public void addLockScreenListener(PKScreenLockActivity.PKScreenLockCallbacks event) {
        synchronized (lockScreenListeners){
            if (!lockScreenListeners.containsKey(event)) {
                lockScreenListeners.put(event, event);
            }
        }
    }

    public boolean removeLockScreenListener(PKScreenLockActivity.PKScreenLockCallbacks event) {
        synchronized (lockScreenListeners) {
            Object registered = lockScreenListeners.get(event);
            if (registered == null) {
                return false;
            }
            return lockScreenListeners.remove(registered) != null;
        }
    }

    /**
     * Null is refused with a log line and duplicates are ignored; registered listeners receive
     * onPolicyChanged from the remote listener.
     */
    public void addPolicyListener(PKardSDKPolicyCallback event) {
        if (event == null || !(event instanceof PKardSDKPolicyCallback)) {
            Log.d(logTag, "cant add null policy listener");
            return;
        }

        synchronized (policyListeners){
            if (!policyListeners.containsKey(event)) {
                policyListeners.put(event, event);
            }
        }
    }

    public boolean removePolicyListener(PKardSDKPolicyCallback event) {
        synchronized (policyListeners) {
            Object registered = policyListeners.get(event);
            if (registered == null) {
                return false;
            }
            return policyListeners.remove(registered) != null;
        }
    }
 
    /**
     * Set by the lifecycle callbacks when the current activity stops outside the task-switch
     * window; presentLockScreenIfNeeded does nothing while it is true.
     */
    private static boolean inBackground = false;
    private static Map<PKScreenLockActivity.PKScreenLockCallbacks, PKScreenLockActivity.PKScreenLockCallbacks> lockScreenListeners = new ConcurrentHashMap<PKScreenLockActivity.PKScreenLockCallbacks, PKScreenLockActivity.PKScreenLockCallbacks>();

    // release() unregisters from the service and unbinds from it completely.
    // It is up to the user to have made the proper rpc calls
    // before to allow the smart card service free up and close
    // resources.
    private void release() {
        // Note - no need to check the return value since we are "finished"
        try {
            // A null remote appears here as NullPointerException and is only logged, so release
            // still goes on to unbind.
            remote.removeListener(clientPackageName);
        } catch (RemoteException  | IllegalArgumentException | IllegalStateException | NullPointerException e) {
            Log.e(logTag, "failed to remove listener for " + clientPackageName);
        }

        // Clearing the connection after unbinding makes any later bindPKardService build and bind
        // a new one.
        if (serviceConnection != null) {
            try {
                getApplicationContext().unbindService(serviceConnection);
            } catch (IllegalStateException e) {
                Log.d(logTag, "tried unbind: " + e.getMessage());
            }
            serviceConnection = null;
        }

        // This unregisters the lifecycle callbacks and writes enableScreenLock=false, so the next
        // instance loads screen lock as off.
        if (screenLockEnabled) {
            setScreenLockEnabled(false);
        }
    }

    public void bindActivity(Activity act) {
        // Swapping activities keeps earlier packages in allowedPackages and never clears
        // secureWindow once it is set.
        synchronized (this) {
            this.activity = act;
            allowedPackages.add(act.getPackageName());
            if ((activity.getWindow().getAttributes().flags & LayoutParams.FLAG_SECURE) == LayoutParams.FLAG_SECURE) {
                secureWindow = true;
            }
        }
        // Re-applies the current setting so lifecycle callbacks are registered with the new
        // activity's Application.
        setScreenLockEnabled(screenLockEnabled);
    }

    public ComponentName getPKardComponentName() {
        return serviceComponent;
    }

    public Context getApplicationContext() {
        return context;
    }

    /**
     * Null when no provider has been created, or after unregisterHTTPS.
     */
    public String getProviderName() {
        if (provider != null) {
            return provider.getName();
        }
        return null;
    }

    /**
     * Reuses an existing provider object; insertProviderAt leaves the list alone when the name is
     * already installed, so repeated calls add no duplicates.
     */
    public void registerHTTPS() {
        if (provider == null) {
            provider = new OpenSSLProvider();
        }
        Security.insertProviderAt(provider, 1);
    }

    public void unregisterHTTPS() {
        // Requires a registered provider; with provider null, getName throws NullPointerException.
        Security.removeProvider(provider.getName());
        provider = null;
    }

    public boolean exist(String storage)
    {
        // False covers a missing object, a null remote and any service error alike.
        boolean blResult = false;
        try {
            blResult = remote.exist(storage);
        } catch(RemoteException | IllegalStateException | IllegalArgumentException | NullPointerException exc) {
            Log.d(logTag, "service error", exc);
        }
        return blResult;
    }

    /**
     * Returns an empty array rather than null when unbound or when the call fails.
     */
    public String[] getObjectAliases(int type) {
        if (remote != null) {
            try {
                return remote.getAliases(type);
            } catch (RemoteException | IllegalStateException | IllegalArgumentException | NullPointerException e) {
                // fall through to return empty
            }
        }
        return new String[0];

    }
    
    /**
     * objectType picks soft, token or derived identities, each fetched with -1. An unknown
     * objectType, a null objectType, which throws inside the try, or a service failure all give an
     * empty array.
     */
    public String[] getObjectAliases(int type, String objectType) {
        if (remote != null) {
            
            try {
                if (objectType.equals(OBJ_SOFT_KEY))
                    return remote.getSoftIdentities(-1);
                else if (objectType.equals(OBJ_TOKEN_KEY))
                    return remote.getTokenIdentities(-1);
                else if (objectType.equals(OBJ_DERIVED_KEY))
                    return remote.getDerivedIdentities(-1);
            } catch (RemoteException | IllegalStateException | IllegalArgumentException | NullPointerException e) {
                // fall through to return empty
            }
        }
        return new String[0];

    }

    /**
     * An empty array when unbound or failing, so callers can iterate without a null check.
     */
    public String[] getIdentities(int type) {
        if (remote != null) {
            try {
                return remote.getIdentities(type);
            } catch (RemoteException | IllegalStateException | IllegalArgumentException | NullPointerException e) {
               
                return new String[0];
            }
        } else {
            return new String[0];
        }
    }

    /**
     * Failures are logged and give an empty array.
     */
    public String[] getIdentitiesWithAssertion(int assertion, int computation) {
        if (remote != null) {
            try {
                return remote.getIdentitiesWithAssertion(assertion, computation);
            } catch (RemoteException | IllegalStateException | IllegalArgumentException | NullPointerException e) {
                Log.d(logTag, "identities for assertion failed", e);
            }
        }
        return new String[0];

    }

    // retrieves the token name for a given identity
    public String getTokenNameForIdentity(String identity) {
        // Returns an empty string, not null, when unbound or failing; a NullPointerException,
        // which is how a null remote shows up, is logged as not yet initialized.
        try {
            String result = remote.getTokenName(identity, -1);
            return (result);
        } catch (RemoteException | IllegalStateException | IllegalArgumentException | NullPointerException nexc) {
            if (nexc instanceof NullPointerException) {
                Log.e(logTag, "SDK not yet initialized: " + nexc.getLocalizedMessage());
            } else {
                Log.d(logTag, "failed getting token name", nexc);
            }
        }
        return "";
    }

    public String getReaderNameForIdentity(String identity)
    {    	
        // An empty string when unbound or failing.
        try {
        	String result = remote.getReaderName(identity, -1);
        	return (result);
        } catch(RemoteException | IllegalStateException | IllegalArgumentException |  NullPointerException nex) {
        	Log.d(logTag, "failed getting reader name", nex);
        }
        return "";
    }
    
    /**
     * Convenience function to get the identity name, in long form,
     * which includes the name of the reader holding the identity.
     * 
     * @param identity
     *            The identity name (token alias)
     * @return The identity's long name.
     */
    public String getIdentityLongName(String identity) {
        // The reader is looked up with the original identity, and only the display part drops
        // "ET-". Example: "ET-1234" on reader "Reader A" gives "Reader A 1234"; with no reader
        // name "ET-1234" comes back unchanged. A null identity throws at replace.
        String identityName = identity;
        identity = identity.replace("ET-", "");
        String readerName = getReaderNameForIdentity(identityName);
        if (readerName != null && !readerName.equals("")) {
            identityName = readerName + " " + identity;
        }
        return identityName;
    }

    /**
     * Reading consumes the message, so a second call returns null until another crypt call sets
     * it; an empty message also reads as null.
     */
    public String peekLastError(int timeoutMS) {
        String result = null;
        if (lastErrorMessage == null)
            return null;
        result = new String(lastErrorMessage);
        lastErrorMessage = null;
        if (result.length() > 0)
            return result;
        else
            return null;
    }

    public String peekLastErrorMessage(int timeoutMS) {
        return peekLastError(timeoutMS);
    }

    /**
     * Returns the stored code and resets it to 0, so repeat reads give 0.
     */
    public int peekLastErrorCode(int timeoutMS) {
        int result = lastErrorCode;
        lastErrorCode = 0;
        return result;
    }

    /**
     * -1 when unbound or failing, the same value getRecordedTokenState uses for an unknown state.
     */
    public int getTokenState(String storageName) {
        int state = -1;
        try {
            state = remote.tokenStatus(storageName);
        } catch (RemoteException | IllegalStateException | IllegalArgumentException | NullPointerException nexc) {
            if (nexc instanceof NullPointerException) {
                Log.e(logTag, "SDK not yet initialized: " + nexc.getLocalizedMessage());
            } else {
                Log.e(logTag, "failed to get token state", nexc);
            }
        }

        return state;
    }

    /**
     * Null when unbound or failing.
     */
    public String getTokenType(String storageName) {
        try {
            return remote.tokenType(storageName);
        } catch (RemoteException | IllegalStateException | IllegalArgumentException | NullPointerException e) {
            Log.e(logTag, "failed to get token type", e);
        }
        return null;
    }

    /**
     * 0 when unbound or failing, indistinguishable from a service with no tokens.
     */
    public int getTokenCount() {
        try {
            return remote.getTokenCount();
        } catch (RemoteException | IllegalStateException | IllegalArgumentException | NullPointerException e) {
            Log.d(logTag, "failed getting token count", e);
        }
        return 0;
    }

    /**
     * False when unbound or failing, the same as a software identity.
     */
    public boolean isHardwareIdentity(String identity) {
        try {
            return remote.isHardwareBacked(identity);
        } catch (RemoteException | IllegalStateException | IllegalArgumentException | NullPointerException e) {
            return false;
        }
    }

    /**
     * Probes with tokenStatus("any") and ignores the result; connected means the binder call
     * returned without throwing.
     */
    public boolean isPKardConnected() {
        boolean connected = false;
        try {
            if (remote != null) {
                remote.tokenStatus("any");
                connected = true;
            }
            return connected;
        } catch (RemoteException | IllegalStateException | IllegalArgumentException | NullPointerException e) {
            Log.i(logTag, "PKard not connected");
            return false;
        }
    }

    /**
     * False when unbound or failing.
     */
    public boolean makeTokenAvailable(String storageName) {
        try {
            if (remote != null) {
                return remote.makeTokenAvailable(storageName);
            }
        } catch (RemoteException | IllegalStateException | IllegalArgumentException | NullPointerException e) {
            Log.i(logTag, "Unable to 'makeTokenAvailable' : " + e.getLocalizedMessage());
        }
        return false;
    }

    /**
     * Null when unbound or failing.
     */
    public String getVersionNumber() {
        try {
            return remote.getVersionNumber();
        } catch (RemoteException  | IllegalStateException | IllegalArgumentException | NullPointerException e) {
            Log.e(logTag, "remote exception: getVersionNumber", e);
        }
        return null;
    }

    /**
     * Null when unbound or failing, which checkServiceLevel maps to 2.
     */
    public String getPKardInterfaceLevel() {
        try {
            return remote.getInterfaceLevel();
        } catch (RemoteException  | IllegalStateException | IllegalArgumentException | NullPointerException e) {
            Log.e(logTag, "remote exception: getInterfaceLevel", e);
        }
        return null;
    }

    /**
     * Null when unbound or failing.
     */
    public String getTssLicenseSerial() {
        try {
            if (remote != null) {
                return remote.getTssLicenseSerial();
            }

        } catch (RemoteException  | IllegalStateException | IllegalArgumentException | NullPointerException e) {
            Log.e(logTag, "remote exception: getLicenseSerial", e);
        }
        return null;
    }

    /**
     * Asks the service for this app's log location; a null or empty answer, or any failure, gives
     * null.
     */
    public android.net.Uri getPKardLogUri() {
        String fileName = null;
        if (remote != null && context != null) {
            try {
                fileName = remote.getLogUri(context.getPackageName());
                if (fileName != null && !fileName.equals("")) {
                    return (android.net.Uri.parse(fileName));
                }
            } catch (RemoteException  | IllegalArgumentException | IllegalStateException | NullPointerException r) {
                // ignore
            }
        }
        return null;
    }

    /**
     * Raw certificate bytes from the service, or null when unbound or failing.
     */
    public byte[] getCertificate(String identityName) {
        byte[] blResult = null;
        try {
            blResult = remote.getCertificate(identityName);
        } catch (RemoteException  | IllegalStateException | IllegalArgumentException | NullPointerException e) {
            Log.d(logTag, "service error", e);
        }
        return (blResult);
    }

    /**
     * Builds the chain from the service's leaf certificate through TrustedCertificateStore. Null
     * means the service has no certificate for the alias. Binder and lookup errors become
     * KeyChainException, but a parse failure in toCertificate is an AssertionError and passes
     * through.
     */
    public X509Certificate[] getCertificateChain(Context context, String alias) throws KeyChainException,
            InterruptedException {
        if (alias == null) {
            throw new NullPointerException("alias == null");
        }
        try {
            byte[] certificate = remote.getCertificate(alias);
            if (certificate == null) {
                return null;
            }
            List<?> chain = new TrustedCertificateStore().getCertificateChain(toCertificate(certificate));
            return chain.toArray(new X509Certificate[chain.size()]);
        } catch (CertificateException | RemoteException | IllegalArgumentException | IllegalStateException | NullPointerException e) {
            throw new KeyChainException(e);
        }
    }

    /**
     * Null when unbound or failing; failures are not logged.
     */
    public byte[] getTokenObject(String idname) {
        byte[] blResult = null;
        if (remote != null) {
            try {
                blResult = remote.getTokenObject(idname);
            } catch (RemoteException  | IllegalStateException | IllegalArgumentException | NullPointerException nexc) {
                // ignore
            }
        }
        return (blResult);
    }

    /**
     * Null when unbound or failing.
     */
    public byte[] getObject(String blname) {
        byte[] blResult = null;
        try {
            blResult = remote.getObjectBytes(blname);
        } catch (RemoteException  | IllegalStateException | IllegalArgumentException | NullPointerException e) {
            Log.d(logTag, "service error", e);
        }
        return (blResult);
    }

    public String getIdentityForCertificate(byte[] certInBytes)
    {
    	// Null when no identity matches, when unbound, or on service error.
    	String blResult = null;
        try {
            blResult = remote.getIdentityForCertificate(certInBytes, -1);
        } catch (RemoteException | IllegalStateException | IllegalArgumentException | NullPointerException nexc) {
            Log.d(logTag, "service error", nexc);
        }
        
        return ( blResult );
        
    }

    /**
     * Callbacks run while the SDK holds the eventListeners monitor, on the thread that delivered
     * the service or connection event.
     */
    public interface PKardSDKEvents {
        void onPKardConnected();

        void onPKardDisconnected();

        void onKeyStorageChanged(boolean added, String alias);
    }

    /**
     * key is passed through unchanged from the service's onPolicyChanged.
     */
    public interface PKardSDKPolicyCallback {
        void onPolicyChanged(String key);
    }

    public boolean isLockScreenEnabled() {
        return screenLockEnabled;
    }

    /**
     * enable TS library internal lock screen use
     */
    public boolean setScreenLockEnabled(boolean enable) {
        // Throws IllegalStateException when no activity is bound; otherwise returns the requested
        // value.
        if (activity != null) {
            synchronized (this) {
                screenLockEnabled = enable;
                
                if (enable) {
                    // Unregistering first keeps repeated enable calls from adding this instance to
                    // the Application's callback list twice.
                    activity.getApplication().unregisterActivityLifecycleCallbacks(this);
                    activity.getApplication().registerActivityLifecycleCallbacks(this);
                    if (PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("com.fendabex.test", false)) {
                        // turn off secure flag only when testing screen lock capture
                        activity.getWindow().clearFlags(LayoutParams.FLAG_SECURE);
                    }
                } else {
                    activity.getApplication().unregisterActivityLifecycleCallbacks(this);
                    // FLAG_SECURE is cleared only when the app had not set it, as recorded in
                    // secureWindow.
                    if (!secureWindow) {
                        activity.getWindow().clearFlags(LayoutParams.FLAG_SECURE);
                    }
                }

                // commit writes synchronously; loadPreferences reads this key when the next
                // instance is built.
                PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("enableScreenLock", screenLockEnabled).commit();

                return enable;
            }
        } else {
            throw new IllegalStateException("no activity bound for screen lock");
        }
    }

    public boolean setAutoScreenLock(boolean enable) {
        synchronized (this) {
            // Uses the application context, so it works without a bound activity. Turning it off
            // deletes autolock.sig but leaves the in-memory recorded signature alone.
            this.autoScreenLockEnabled = enable;
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("autoScreenLockEnabled", this.autoScreenLockEnabled).commit();

            if (!enable) {
                deleteSavedSignature();
            }

            return enable;
        }
    }

    /**
     * The current field values serve as defaults, so a missing key keeps what the constructor set.
     */
    private void loadPreferences() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        screenLockEnabled = prefs.getBoolean("enableScreenLock", screenLockEnabled);
        autoScreenLockEnabled = prefs.getBoolean("autoScreenLockEnabled", autoScreenLockEnabled);
    }

    /**
     * Only runs with auto lock on. A missing or unreadable autolock.sig leaves the recorded
     * signature untouched; a readable one becomes the recorded signature.
     */
    private void restoreSavedSignature() {
        Log.d(logTag, "try restoring saved signature");
        if (autoScreenLockEnabled) {
            Log.d(logTag, "auto screen lock is enabled");
            PKSignature signature = null;
            try {
                FileInputStream fileIn = context.openFileInput("autolock.sig");
                signature = (PKSignature) new ObjectInputStream(fileIn).readObject();
            } catch (IOException | ClassNotFoundException e) {
                Log.d(logTag, "signature not previously saved to file");
            }
            if (signature != null) {
                Log.d(logTag, "restored signature from file");
                PKSignatureRecord.setSignature(signature);
            } else {
                Log.d(logTag, "unable to restore signature from file");
            }
        }
    }

    /**
     * Writes only when a signature is recorded and auto lock is on; MODE_PRIVATE replaces any
     * earlier file.
     */
    private void saveSignature() {
        Log.d(logTag, "try to auto save signature");
        if (PKSignatureRecord.signatureRecorded() && autoScreenLockEnabled) {
            Log.d(logTag, "recorded signature saved and auto lock on");
            PKSignature signature = PKSignatureRecord.getRecordedSignature();
            try {
                FileOutputStream fileOut = context.openFileOutput("autolock.sig", Context.MODE_PRIVATE);
                ObjectOutputStream objectOut = new ObjectOutputStream(fileOut);
                objectOut.writeObject(signature);
                objectOut.close();
                fileOut.close();
                Log.d(logTag, "wrote saved sig to file");
            } catch (IOException e) {
                Log.e(logTag, "try to auto save signature", e);
            }
        }
    }

    /**
     * The result of delete is ignored; a missing file is not an error.
     */
    private void deleteSavedSignature() {
        File file = new File(context.getFilesDir(), "autolock.sig");
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Acts only for an error-free transaction while no signature is recorded. The work runs on a
     * background-priority thread named autoLocker. It records a default PKSignature, then one
     * built from the transaction, then saves it; either failure clears the record to null.
     */
    protected void saveScreenLockSignatureFromTransaction(final PKCryptTransaction transaction) {
        String errorMessage = transaction.errorMessage;
        if ((errorMessage == null || errorMessage.equals("")) && !PKSignatureRecord.signatureRecorded()) {
            Log.d(logTag, "saving signature from transaction for auto lock");
            Thread thread = new Thread() {
                @Override
                public void run() {
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                    try {
                        Log.d(logTag, "<<<SAVING CARD SIGNATURE>>>");
                        PKSignatureRecord.setSignature(new PKSignature());
                        PKSignatureRecord.setSignature(new PKSignature(transaction));
                        saveSignature();
                    } catch (NullPointerException e) {
                        Log.d(logTag, "failed to set auto-signature for screen lock ", e);
                        PKSignatureRecord.setSignature(null);
                    } catch (PKSignatureException e) {
                        Log.d(logTag, "failed to create the PKSignature");
                        PKSignatureRecord.setSignature(null);
                    }
                }
            };
            thread.setName("autoLocker");
            thread.start();
        }
    }

    /**
     * Local state goes first: key cache, autolock.sig and the recorded signature are reset even
     * when unbound. The result is true only when both the trust manager and the service report a
     * successful reset.
     */
    public boolean secureReset() {
        KeyManagerImpl.resetCache(context);
        File file = new File(context.getFilesDir(), "autolock.sig");
        if (file.exists()) {
            file.delete();
        }
        PKSignatureRecord.resetSignature();
        boolean trustReset = PKTrustManager.secureReset();
        boolean serviceReset;
        try {
            if (remote != null) {
                serviceReset = remote.secureReset();
            } else {
                serviceReset = false;
            }
        } catch (RemoteException | IllegalStateException | IllegalArgumentException | NullPointerException e) {
            Log.d(logTag, "service unable to perform reset");
            serviceReset = false;
        }
        return trustReset && serviceReset;
    }

    /**
     * Exemption is by class name, so every instance of that activity class is skipped by the
     * lifecycle callbacks.
     */
    public void addLockExemptActivity(Activity act) {
        String name = act.getClass().getName();
        if (lockExemptActivities != null) {
            if (lockExemptActivities.contains(name)) {
                return;
            }
        }
        lockExemptActivities.add(name);
    }
    /* ***************************************************************************** */
    /* list of activities that shouldn't cause an app to load lock screen */
    private static Set<String> lockExemptActivities = new HashSet<String>();

    static {
        // The SDK's own lock, trust and alias-wait screens and one service activity named by
        // string are exempt, so starting or stopping them never changes lock state.
        lockExemptActivities.add(PKScreenLockActivity.class.getName());
        lockExemptActivities.add(PKCertDecisionActivity.class.getName());
        lockExemptActivities.add(PKTrustActivity.class.getName());
        lockExemptActivities.add(PKWaitForKeyAliasesActivity.class.getName());
        lockExemptActivities.add("com.fendabex.pkard.service.PKUnlockerActivity");
    }

    /* list of packages whose activities can trigger lock screen */
    private static Set<String> allowedPackages = new HashSet<String>();
    /**
     * Static and written from several places: presentLockScreenIfNeeded sets 1,
     * onLockScreenUnlocked and onActivityStarted set 0, and onLockScreenStateChanged stores the
     * state it is given.
     */
    private static int lockState = 0;
    /**
     * Starts 30 s after construction and moves to 30 s after each activity start or stop; starts
     * and stops inside it count as switching within the app, not returning from background.
     */
    private long taskSwitchDeadline = System.currentTimeMillis() + 30 * 1000;
    /**
     * Class name of the last non-exempt activity started; onActivityStopped ignores stops of any
     * other activity.
     */
    private String currentActivityName = null;

    /**
     * called by ActivityLifecycleCallbacks when token lock screen is enabled
     * 
     */
    @Override
    public void onActivityDestroyed(Activity activity) {
        String pkg = activity.getPackageName();
        String name = activity.getClass().getName();

        // Only non-exempt activities from allowed packages record the destroy step; nothing else
        // changes here.
        if (lockExemptActivities.contains(name) == false) {
            if (allowedPackages.contains(pkg)) {
                activityState = ACTIVITY_ONDESTROY;
                Log.d(logTag, name + " was destroyed");
            }
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Rebinds when the connection or proxy is missing, for example after release or a failed
        // bind.
        if (serviceConnection == null || remote == null) {
            bindPKardService();
        }

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    /**
     * These values are only stored in and compared with activityState.
     */
    private static final int ACTIVITY_ONCREATE = 1, ACTIVITY_ONSTART = 2,
            ACTIVITY_ONDESTROY = 0, ACTIVITY_ONSTOP = 3;

    /**
     * called by android for each screen (activity) of the app
     * 
     */
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        String pkg = activity.getPackageName();
        String activityName = activity.getClass().getName();
        // Any non-exempt activity created in this Application adds its package to allowedPackages
        // and records the create step.
        if (lockExemptActivities.contains(activityName) == false) {
            allowedPackages.add(pkg);
            activityState = ACTIVITY_ONCREATE;
        }
    }

    /**
     * called by android each time an Activity in the application is
     * started
     * 
     */
    @Override
    public void onActivityStarted(Activity activity) {
        String pkg = activity.getPackageName();
        String name = activity.getClass().getName();
        Log.d(logTag, name + " is starting");
        long now = System.currentTimeMillis();

        // Each check below can overwrite inBackground, and the last one to run decides. A start
        // within 30 s of the previous event clears it. An invalid or absent token sets it. A
        // recorded token that is ready clears it. A persisted screenLockState of 5 sets it and
        // resets lockState. Finally, a new activity name or a repeated start within the window
        // clears it.
        if (!lockExemptActivities.contains(name)
                && allowedPackages.contains(pkg)) {
            Log.d(logTag, "starting with lock state ==> " + lockState);
            if (now < taskSwitchDeadline) {
                Log.d(logTag, "skipping resume from background due to task-switch time allowance");
                inBackground = false;
            }

            /*
             * executes when app just reentered foreground from doing
             * a crypt or waiting on smartevent - sets lock to known
             * nonlocked state before recovering sig, otherwise stale
             * "locked" state forces lock appearance
             */
            if ((tokenState == TokenStatus.kTokenStateInvalid) || (tokenState == TokenStatus.kTokenStateNotPresent)) {
                inBackground = true;
            }

            // This queries the service on every start of a tracked activity.
            if (getRecordedTokenState() == TokenStatus.kTokenStateReadyForUse) {
                inBackground = false;
            }

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
            if (prefs.getInt("screenLockState", 0) == 5) {
                Log.d(logTag, "forcefully setting bPresentLockScreen due to persistent lock");
                inBackground = true;
                lockState = 0;
                // The persisted value is removed after one use, so it forces at most one lock.
                prefs.edit().remove("screenLockState").commit();
            }

            if ((!name.equals(currentActivityName) || activityState == ACTIVITY_ONSTART) && now < taskSwitchDeadline) {
                Log.d(logTag, "resuming an activity before current visible activity is stopped");
                inBackground = false;
            }

            if (!name.equals(currentActivityName) || activityState == ACTIVITY_ONSTART) {
                currentActivityName = name;
            }

            activityState = ACTIVITY_ONSTART;

            if (inBackground) {
                // Cleared before the call because presentLockScreenIfNeeded skips while
                // inBackground is true.
                inBackground = false;
                Log.d(logTag, "resuming app from background, present lock screen");
                presentLockScreenIfNeeded();
            }
        }

        // Refreshed for every start, including exempt activities and other packages.
        taskSwitchDeadline = now + 30 * 1000;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        String pkg = activity.getPackageName();
        String name = activity.getClass().getName();
        Log.d(logTag, activity.getLocalClassName() + " is stopping");
        long now = System.currentTimeMillis();

        if (!lockExemptActivities.contains(name)
                && allowedPackages.contains(pkg)) {
            // compare the names as strings, not as objects
            if (name.equals(currentActivityName)) {
                // inBackground stays false only when the stop falls in the last 2 s before the
                // deadline. Example: previous event at t=0, deadline 30000; a stop at 29000 is
                // 1000 ms away and keeps the app in foreground, while a stop at 5000 is 25000 ms
                // away and marks it background.
                activityState = ACTIVITY_ONSTOP;
                if (now < taskSwitchDeadline && Math.abs(now - taskSwitchDeadline) < 2 * 1000) {
                    Log.d(logTag, "task switch timeout not expired, not in background");
                    inBackground = false;
                } else {
                    inBackground = true;
                    Log.d(logTag, activity.getLocalClassName() + " in background");
                }
            }
        }

        // the deadline is updated even for stopped activities outside the
        // allowed packages
        taskSwitchDeadline = now + 30 * 1000;
    }

    @Override
	public synchronized void onLockScreenStateChanged(int state) {
        synchronized (lockStateLock) {
            lockState = state;
        }
        
        // State 4 starts a 30 s grace on lastUnlockTime and re-runs the lock decision, where
        // lockState 4 alone satisfies the state test.
        if (lockState == 4) {
            lastUnlockTime = System.currentTimeMillis() + 30 * 1000;
            presentLockScreenIfNeeded();
        }
        
        Log.d(logTag, "lockScreen state changed => " + lockState);
        // Listeners receive the raw state passed in, after the SDK has acted on it.
        synchronized (lockScreenListeners) {
            for (PKScreenLockActivity.PKScreenLockCallbacks listener : lockScreenListeners.keySet()) {
                if (listener == null)
                    continue;
                listener.onLockScreenStateChanged(state);
            }
        }
    }

    /**
     * Guards lockState and the whole decision in presentLockScreenIfNeeded.
     */
    private Object lockStateLock = new Object();

    @Override
    public void onLockScreenUnlocked() {
        // Unlock gives a 30 s grace: during it a ready token does not trigger a lock, and
        // lockState 0 allows the next lock.
        lastUnlockTime = System.currentTimeMillis() + 30 * 1000;
        Log.d(logTag, "lockScreen unlocked");
        synchronized (lockStateLock) {
            lockState = 0;
        }
        synchronized (lockScreenListeners) {
            for (PKScreenLockActivity.PKScreenLockCallbacks listener : lockScreenListeners.keySet()) {
                if (listener == null)
                    continue;
                listener.onLockScreenUnlocked();
            }
        }
    }

    @Override
    public void onLockScreenDidReset() {
        // Same 30 s grace as an unlock, but lockState is left as it is.
        lastUnlockTime = System.currentTimeMillis() + 30 * 1000;
        Log.d(logTag, "lockScreen reset");
        synchronized (lockScreenListeners) {
            for (PKScreenLockActivity.PKScreenLockCallbacks listener : lockScreenListeners.keySet()) {
                if (listener == null)
                    continue;
                listener.onLockScreenDidReset();
            }
        }
    }

    /**
     * Changes only after the remote call succeeds, so while unbound it keeps its previous value
     * and the getter below reports that value.
     */
    private boolean entrustEnables;
    
    public synchronized void enableEntrust(boolean enable)
    {
        try {
            if (remote != null) {
                remote.enableEntrust(enable);
                entrustEnables = enable;
            }
            
        } catch (RemoteException | IllegalArgumentException | IllegalStateException | NullPointerException e) {
            Log.e(logTag, "failed to enable entrust", e);
        }
    }
    
    public boolean isEntrustEnabled()
    {
        return entrustEnables;
    }

    public boolean verifyPIN(String pin) {
        try {

            // False covers a wrong PIN, an unbound SDK and a service error alike.
            return remote.verifyPIN(pin);

        } catch (RemoteException | IllegalStateException | IllegalArgumentException | NullPointerException e) {
            Log.e(logTag, "remote exception: verifyPIN", e);
        }
        return false;
    }

    public boolean resetPIN(String oldPin, String newPin) {
        // Refuses while unbound or while the service context is locked, before any PIN is sent.
        if (!cardServicesRunning()) {
            return false;
        }

        try {

            return remote.resetPIN(oldPin, newPin);

        } catch (RemoteException | IllegalStateException | IllegalArgumentException | NullPointerException e) {
            Log.e(logTag, "remote exception: resetPIN", e);
        }
        return false;
    }

    /**
     * True only when bound and isContextLocked returns false; any error counts as not running.
     */
    public boolean cardServicesRunning() {
        boolean isRunning = false;
        try {
            if (remote != null) {
                isRunning = !remote.isContextLocked();
            }
        } catch (RemoteException | IllegalStateException | IllegalArgumentException | NullPointerException e) {
        }
        return isRunning;
    }

    public boolean isFipsMode() {
        // Any positive mode, including FIPS_MODE_SUITEB, counts as on.
        return (fipsMode > 0);
    }
    
    public boolean setFipsMode(int mode) {
        synchronized (this)
        {
            // The native call is made only when the mode changes, and a zero return counts as
            // failure and keeps fipsMode. Example: fipsMode 1 and setFipsMode(2) with a nonzero
            // native result stores 2. Asking for the current mode returns true without a native
            // call.
            if (mode != fipsMode) {
                boolean success = (NativeCrypto.FIPS_mode_set(mode) == 0) ? false : true;
                if (success) 
                    fipsMode = mode;
                return success;
            }
        }
        return true;
    }

}
