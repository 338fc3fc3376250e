package com.fendabex.pkard.sdk.deployment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.fendabex.pkard.sdk.jws.Jws;
import com.fendabex.pkard.util.Log;
import com.fendabex.pkard.util.MiscHelper;
import com.fendabex.pkard.util.PKBuffer;
import com.fendabex.pkard.util.PKComparisonResult;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides access to the decoded policy or used to manipulate the policy
 * at a high level.
 */
public class PKPolicy {

    static Date lastLoadedDate = null;
    static Date newestFileDate = null;
    static ReentrantLock policyLock = null ;

    /**
     * do *NOT* use this JSONObject directly, access it via PKPolicyManagementLoad
     * to ensure atomic safety of reads and writes
     */
    private static JSONObject cachedPolicy = null;

    /** Constant for a JSONObject and used as an key for merging new policies. */
    public final static String POLICY_NAME_OPERATIONALPOLICY = "OperationalPolicy";
    
    /** Constant for a JSONObject and used as an key for merging new policies. */
    public final static String POLICY_NAME_SITEAUTHENTICATIONDATABASE = "SiteAuthenticationDatabase";

    /** Constant for a JSONObject and used as an key for merging new policies. */
    public final static String POLICY_NAME_X509POLICY = "X509Policy";

    public final static String OPERATIONAL_KEY_ENABLE_SCREENLOCK = "enableScreenLock";
    public final static String OPERATIONAL_KEY_SCREENLOCK_DELAY  = "screenLockDelay";

    public final static String OPERATIONAL_KEY_PREFERRED_IP_VERSION = "preferredIPVersion";
    
    public final static String OPERATIONAL_KEY_DEFAULT_HOMEPAGE        = "DefaultHomePage";
    public final static String OPERATIONAL_KEY_DEFAULT_SEARCH_AGENT    = "SearchAgent";
    public final static String OPERATIONAL_KEY_SEARCH_SERVER_URL       = "searchServerURL";
    public final static String OPERATIONAL_KEY_EXTERNAL_READER_ID      = "externalReaderID";
    public final static String OPERATIONAL_KEY_PASTEBOARD_MODE         = "PasteboardMode";
    public final static String OPERATIONAL_KEY_PRINT_MODE              = "PrintMode";
    public final static String OPERATIONAL_KEY_MANAGED_APP_MODE        = "ManagedApplicationMode";
    public final static String OPERATIONAL_KEY_FIPS140_MODE            = "enableFIPS140Mode";
    public final static String OPERATIONAL_KEY_REGISTER_DEFAULTS       = "registerDefaults";
    public final static String OPERATIONAL_KEY_CONTENT_SECURITY        = "ContentSecurityPolicy";
    public final static String OPERATIONAL_KEY_DISABLED_SCHEMES        = "DisabledSchemes";
    public final static String OPERATIONAL_KEY_ENABLED_SCHEMES         = "EnabledSchemes";
    public final static String OPERATIONAL_KEY_TLS_VERSION             = "TLS_VersionNumber";
    public final static String OPERATIONAL_KEY_PROGRESS_VIEW_DELAY     = "ProgressViewDelay";
    public final static String OPERATIONAL_KEY_HTTP_METHOD_BLACKLIST   = "HTTPMethodBlacklist";
    public final static String OPERATIONAL_KEY_DIAGNOSTICS_ENABLED     = "DiagnosticsEnabled";
    public final static String OPERATIONAL_KEY_DIAGNOSTIC_EMAIL_ADDRESS= "DiagnosticEmailAddress";
    public final static String OPERATIONAL_KEY_DISABLE_EMAIL_FEATURES  = "DisableEmailFeatures";
    public final static String OPERATIONAL_KEY_DUAL_PERSONA_MODE = "EnableCACDualPersona";
    public final static String OPERATIONAL_KEY_DO_NOT_TRACK = "DoNotTrack";
    public final static String OPERATIONAL_KEY_AUDIT_UPLOAD_URL        = "AuditUploadURL";
    public final static String OPERATIONAL_KEY_AUDIT_CERTIFICATE       = "AuditCertificate";
    public final static String OPERATIONAL_KEY_AUDIT_MAX_SIZE          = "AuditMaximumSetSize";
    public final static String OPERATIONAL_KEY_ACCEPT_COOKIES          = "acceptCookies";
    public final static String OPERATIONAL_KEY_USER_AGENT              = "UserAgent";
    public final static String OPERATIONAL_KEY_USE_APPLE_HTTP          = "UseAppleHTTP";
    public final static String OPERATIONAL_KEY_HOST_ALIASES            = "HostAliases";
    public final static String OPERATIONAL_KEY_ALLOW_WEB_POPUPS        = "allowWebPopUps";
    public final static String OPERATIONAL_KEY_DATA_LOSS_PREVENTION    = "DataLossPreventionOn";
    public final static String OPERATIONAL_KEY_VPN_CONFIG              = "VPN configurations";
    public final static String OPERATIONAL_KEY_LOGGING_MAX_SIZE        = "LoggingMaximumLogSize";
	public final static String OPERATIONAL_KEY_OPERATION_DELAY         = "operationDelay";
	public final static String OPERATIONAL_KEY_NETWORK_ERROR_RATE      = "networkErrorRate";
	public final static String OPERATIONAL_KEY_OPENIN_WHITE_LIST       = "OpenInWhitelist";
    
    public final static int kAcceptCookiesAlways                = 0;
    public final static int kAcceptCookiesNever                 = 1;
    public final static int kAcceptCookiesFromVisitedOnly       = 2;

    public final static int kPrintDisabled                      = 0;
    public final static int kPrintEnabled                       = 1;

    public final static int kCopyPasteDisabled                  = 0;
    public final static int kCopyPasteEnabled                   = 1;

    public final static String X509_KEY_DO_CRL_CHECKS           = "PerformCRLChecks";
    public final static String X509_KEY_DO_CRL_CHECKS_ALWAYS    = "PerformCRLChecksAlways";
    public final static String X509_KEY_USER_APPROVES_UNTRUSTED_CERTS = "UserMayApproveUntrustedCerts";
    public final static String X509_KEY_ALLOW_PROXY_CERTS       = "AllowProxyCerts";
    public final static String X509_KEY_TRUST_SYSTEM_CERTIFICATES = "TrustSystemCertificates";
    public final static String X509_KEY_OCSP_MODE               = "OCSPMode";
    public final static String X509_KEY_OCSP_RESPONDER          = "OCSPResponder";
    public final static String X509_KEY_REVOCATION_VALIDITY_ALLOWANCE = "RevocationValidityPeriodAllowance";
    public final static String X509_KEY_REVOCATION_MAX_AGE      = "RevocationDefaultMaximumAge";


    public final static int kCRLCheckNever = 0;
    public final static int kCRLCheckWifiOnly = 1;
    public final static int kCRLCheckWifiCellular = 2;
    public final static int kOCSPModeUseNever = 0;
    public final static int kOCSPModeUseIfSpecified = 1;
    public final static int kOCSPModeUseResponder = 2;

    private final static HashSet<String> booleanPolicyKeys;

    private static final String logTag = "PKPolicy";

    private final static TssX509PolicyRecord defaultX509Record =
            new TssX509PolicyRecord(
                    true,
                    true,
                    false,
                    true,
                    true,
                    1,
                    null,
                    300,
                    -1,
                    null
            );

    /*
     * Context used to commit operational values to the default preferences.
     */
    private Context context = null;

    /*
     * parsed JSON turned into locally accessable object.
     */
    private JSONObject policyData = null;
    private String policyName = "dynamic";


    /*
     * Permission required to receive the policy broadcasts, and the actions
     * used for them.
     *
     * See PKPolicyManagementLoadRemote()
     */
    public final static String PERMISSION_RECEIVE_POLICY = "com.fendabex.pkard.PERMISSION_RECEIVE_POLICY";
    public final static String ACTION_POLICY_LOAD = "com.fendabex.pkard.ACTION_POLICY_LOAD";
    public final static String ACTION_POLICY_UPDATED = "com.fendabex.pkard.ACTION_POLICY_UPDATED";

    
    static
    {
    	booleanPolicyKeys = new HashSet<String>();
    	booleanPolicyKeys.add(OPERATIONAL_KEY_FIPS140_MODE);
    	booleanPolicyKeys.add(OPERATIONAL_KEY_ENABLE_SCREENLOCK);
        booleanPolicyKeys.add(OPERATIONAL_KEY_DUAL_PERSONA_MODE);
        booleanPolicyKeys.add(OPERATIONAL_KEY_DO_NOT_TRACK);
        booleanPolicyKeys.add(OPERATIONAL_KEY_ALLOW_WEB_POPUPS);
    }


    /**
     * Load the managed application configuration from the policy files
     * stored in the application's pkardmanagement directory, merged over
     * the bundled default policy.
     *
     * @param context
     *        Application context
     * @param policyJsonData
     *        Path of an additional policy file to import, or null.
     * @param shouldFlushCache
     *        true to wait for the policy lock and reload even if the cache is current
     * @return
     *         the merged policy, or null if the policy lock could not be taken
     */
    public static JSONObject PKPolicyManagementLoad(Context context, String policyJsonData, boolean shouldFlushCache)
    {
        ensureLockInitialized();

        JSONObject mergedObject = null;

        /*
         * No need to load policy again -- only if we should flush the cache
         */
        if (policyJsonData == null &&
                cachedPolicy != null &&
                !shouldFlushCache)
            return cachedPolicy;

        // A flush blocks until the lock is free. A normal load gives up at once when another
        // thread holds the lock, and then returns null rather than the cached policy.
        if (shouldFlushCache)
        {
            policyLock.lock();
        }
        else if(!policyLock.tryLock())
        {
            Log.d(logTag, "policy lock problem");
            return mergedObject;
        }

        newestFileDate = null;
        List<File> policyList = new ArrayList<File>();

        // add the parameter policy to the list as well
        if (policyJsonData != null)
        {
            policyList.add(new File(policyJsonData));
            Log.d(logTag, "importing " + policyJsonData);
        }


        /*
         * generate a list of policy files from the home directory
         */
        File path = context.getFilesDir();

        if (path != null)
        {
            
            File dirPolicies = new File(path, "pkardmanagement");
            if(dirPolicies.exists() == false)
            {
            	dirPolicies.mkdirs();
            }
            
            File[] bundleFiles = dirPolicies.listFiles(
                new FilenameFilter()
                {
                    @Override
                    public boolean accept(File dir, String filename)
                    {
                        return filename.endsWith(".pkardmanagement");
                    }
                }
            );

            if (bundleFiles != null)
            {
                for (File bundleFile : bundleFiles)
                {
                    Log.d(logTag, "found policy file: " + bundleFile.getName());
                    policyList.add(bundleFile);
                }
            }
                

        }


        File[] policyFiles = policyList.toArray(new File[policyList.size()]);

        if (policyList.size() == 0)
        {
            Log.d(logTag, "no policy files found for merged load");
        }
        else
        {
            /*
             * sort by file name, tracking the newest modification date seen
             */
            Arrays.sort(policyFiles, new Comparator<File>() {
                @Override
                public int compare(File f1, File f2)
                {
                    Date f1LastModified = new Date(f1.lastModified());
                    Date f2LastModified = new Date(f2.lastModified());
                    Date max = f1LastModified;

                    // max ends up holding the later of the two modification dates. It moves to
                    // f2's date only when f1's date sorts strictly before it.
                    if ( f1LastModified.compareTo(f2LastModified) == PKComparisonResult.PKOrderedAscending.getValue())
                    {
                        max = f2LastModified;
                    }

                    // Files are ordered by file name, compared case-insensitively; modification
                    // dates do not affect the order. Later files in the order are merged over
                    // earlier ones, so on a conflicting key the file whose name sorts last wins.
                    int mergeSortResult = MiscHelper.lastPathComponent( f1.getAbsolutePath()).compareToIgnoreCase(
                            MiscHelper.lastPathComponent( f2.getAbsolutePath()) );

                    // The comparator also records the newest modification date it sees. Sorting a
                    // single file never calls the comparator, so newestFileDate stays null in that
                    // case and the current time is used further down.
                    if (newestFileDate != null)
                    {
                        if (newestFileDate.compareTo(max) == PKComparisonResult.PKOrderedAscending.getValue())
                        {
                            newestFileDate = max;
                        }
                    }
                    else
                    {
                        newestFileDate = max;
                    }


                    return mergeSortResult;
                }
            });

        }

        /*
         * If we're not flushing the cache, check the last dates of files vs the stored date.
         */
        if (!shouldFlushCache && newestFileDate != null && lastLoadedDate != null && lastLoadedDate.compareTo(newestFileDate) > 0)
        {
            /*
             * If the most recent update is past the current file's, we're missing no data -- DO NOT RELOAD
             */

            Log.d(logTag, "no data changed, skip reloading");
            Log.d(logTag, "most recent update: " + newestFileDate.toString());
            Log.d(logTag, "last update: " + lastLoadedDate.toString());
            Log.d(logTag, "should flush cache: " + shouldFlushCache);

            // When the reload is skipped but nothing is cached yet, the policy is first restored
            // from the "pkardmanagement" preference string. If that string is empty or is not
            // valid JSON, the bundled defaults plus the current preferences are used instead.
            if (cachedPolicy == null)
            {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

                String prefsPolicyString = prefs.getString("pkardmanagement", "");

                if (prefsPolicyString != null && !prefsPolicyString.equals(""))
                {
                    try
                    {
                        cachedPolicy = new JSONObject(prefsPolicyString);
                    }
                    catch (JSONException e)
                    {
                        cachedPolicy = null;

                    }
                }

                if (cachedPolicy == null)
                {
                    loadBundledPolicy(context);
                    syncPreferencesIntoPolicy(context);
                    newestFileDate = new Date();
                }

            }


            policyLock.unlock();
            return cachedPolicy;
        }
        else if (newestFileDate == null)
        {
            /*
             * No policy file dates were found; use the current time.
             */
            newestFileDate = new Date();
        }

        // lastLoadedDate is set only once and never moved forward in this class. After the first
        // load, the skip check always compares against that first date.
        if (lastLoadedDate == null)
        {
            lastLoadedDate = newestFileDate;
        }
        
        // Loading the bundled policy replaces the whole cache, so every full reload starts from
        // the asset defaults. The policy files are then merged over those defaults in sorted
        // order.
        loadBundledPolicy(context);
        

        // sorted policy file list loading
        if (policyFiles.length > 0)
        {
            Log.d(logTag, "Sorted policy list (a -- z)");
            for (File f : policyFiles)
            {
                Log.d(logTag, f.getName() + " " + f.lastModified());
            }

            File policyDirectory = new File(context.getFilesDir(),"pkardmanagement");
            
            if(policyDirectory.exists() != true)
            {
                policyDirectory.mkdir();
            }

            for (File file : policyFiles)
            {
                int loadPolicyResult = loadPolicyFile(context, file);

                /*
                 * Include 10 for "remove all".
                 */
                if (loadPolicyResult == Jws.TSSJwsErrSucceed || loadPolicyResult == Jws.TSSJwsErrSucceedRemoveFile || loadPolicyResult == Jws.TSSJwsErrSucceedSaveFile)
                {
                    Log.d(logTag, "loaded policy file and merged to cache: " + file.getName());
                    try
                    {
                    	// For results 0 and 9, the file is kept and copied into the policy directory
                    	// when it came from somewhere else, so the next full reload merges it again.
                    	// For result 10, the source file is deleted.
                    	if(loadPolicyResult == Jws.TSSJwsErrSucceed || loadPolicyResult == Jws.TSSJwsErrSucceedSaveFile)
                    	{
                    		if(file.getParent().equals(policyDirectory.getPath()) == false)
                    		{
                    			MiscHelper.copyFile(file, new File(policyDirectory, file.getName()));
                    		}
                    	}
                    	else
                    	{
                            file.delete();                		
                    	}
                    }
                    catch (IOException e)
                    {
                        Log.d(logTag, "failed to load policy", e);
                    }
                }
                else
                {
                    Log.d(logTag, "load policy failure ==> " + loadPolicyResult);
                }
            }

        }
        else
        {
            Log.d(logTag, "no policy files to merge");
        }


        // sync the result of cachedPolicy to app managed preferences
        syncPreferencesIntoPolicy(context);

        //
        // update the policy records of cachedPolicy
        //
        applyX509Record();
        applyOperationalPreferences(context);


        // The lock is released before the broadcast, so broadcastPolicyChange reads cachedPolicy
        // while unlocked.
        policyLock.unlock();
        broadcastPolicyChange(context);

        return cachedPolicy;
    }


    /**
     * Asks the PKard service to load the policy by sending a broadcast.  Nothing
     * is sent when called from one of the PKard service packages.
     *
     * @param context
     *        Context to derive the sender application from.
     * @param shouldFlushCache
     *        passed along as the "flushCache" extra
     */

    public static void PKPolicyManagementLoadRemote(Context context, boolean shouldFlushCache)
    {
        // Callers outside the listed service packages only ask for a load by broadcast. The
        // service packages load the policy themselves and never send this request.
        if (!context.getPackageName().equals("com.fendabex.pkard.service") &&
            !context.getPackageName().equals("com.fendabex.pkard.service.legacy") &&
            !context.getPackageName().equals("com.fendabex.pkard.good") &&
            !context.getPackageName().equals("com.fendabex.pkard.knox") &&
            !context.getPackageName().equals("com.fendabex.pkard.r2s") )
        {
            Intent intent = new Intent(ACTION_POLICY_LOAD);
            intent.putExtra("flushCache", shouldFlushCache);
            context.sendBroadcast(intent, PERMISSION_RECEIVE_POLICY);
            Log.d(logTag, "sending broadcast for policy load");

        }

    }


    /*
     * callback method for updating an MDM managed policy.
     */
    public static int PKPolicyManagementMdmUpdated(Context ctx, String data, boolean forceReload)
    {
        ensureLockInitialized();
        int mergeResult = 0;
        JSONObject dataAsObject = null;


        /*
         * No need to load policy again -- only if we should flush the cache
         */
        if (data == null &&
                cachedPolicy != null &&
                !forceReload)
        {
            Log.d(logTag, "skipping mdm policy merge");
            return Jws.TSSJwsErrFailed;
        }

        if (forceReload)
        {
            policyLock.lock();
        }
        else if(!policyLock.tryLock())
        {
            Log.d(logTag, "policy lock problem");
            return Jws.TSSJwsErrFailed;
        }

        // load up defaults in cachedPolicy should this be first load
        if (cachedPolicy == null)
        {
            loadBundledPolicy(ctx);
        }

        try
        {
            // merge data (none is given on a forced reload without data)
            dataAsObject = (data == null) ? new JSONObject() : new JSONObject(data);

            mapGoodDataKeys(ctx, dataAsObject);

            mergeResult = applyPolicyObject(ctx, dataAsObject);


            syncPreferencesIntoPolicy(ctx);

        }
        catch (JSONException e)
        {

            Log.e(logTag, "failed to load mdm policy data", e);

            mergeResult = Jws.kJWSErrorInvalidPayload;
        }

        Log.d(logTag, "Mdm Policy Update --> " + mergeResult);

        // Unlike PKPolicyManagementLoad, the X.509 record and the preferences are applied after
        // the lock has been released.
        policyLock.unlock();
        applyX509Record();
        applyOperationalPreferences(ctx);
        broadcastPolicyChange(ctx);

        return mergeResult;

    }


    /*
     * callback method for updating an MDM managed policy.
     */
    public static int PKPolicyManagementMdmUpdatedJws(Context ctx, String jwsEncodedData, boolean forceReload)
    {
        ensureLockInitialized();
        int mergeResult = 0;
        JSONObject dataAsObject = null;


        /*
         * No need to load policy again -- only if we should flush the cache
         */
        if (jwsEncodedData == null &&
                cachedPolicy != null &&
                forceReload == false)
        {
            Log.d(logTag, "skipping mdm policy merge");
            return Jws.TSSJwsErrFailed;
        }

        if (forceReload)
        {
            policyLock.lock();
        }
        else if(!policyLock.tryLock())
        {
            Log.d(logTag, "policy lock problem");
            return Jws.TSSJwsErrFailed;
        }


        // load up defaults in cachedPolicy should this be first load
        if (cachedPolicy == null)
        {
            loadBundledPolicy(ctx);
        }

        try
        {

            // merge data

            String policy = Jws.verifyJws(jwsEncodedData, null);

            if (policy == null)
            {
                throw new JSONException("policy not well formed JSON");
            }

            dataAsObject = new JSONObject(policy);

            // Keys are renamed here, before the merge, so that data arriving under "X509" or
            // "Operational" lands under the internal policy names.
            mapGoodDataKeys(ctx, dataAsObject);

            mergeResult = applyPolicyObject(ctx, dataAsObject);


            syncPreferencesIntoPolicy(ctx);

        }
        catch (JSONException e)
        {

            Log.e(logTag, "failed to load mdm policy data", e);

            mergeResult = Jws.kJWSErrorInvalidPayload;
        }

        Log.d(logTag, "Mdm Policy Update --> " + mergeResult);

        policyLock.unlock();
        applyX509Record();
        applyOperationalPreferences(ctx);
        broadcastPolicyChange(ctx);

        return mergeResult;

    }


    /**
     * Ensures that the lock is initialized.
     */
    static void ensureLockInitialized()
    {
        if (policyLock == null)
        {
            policyLock = new ReentrantLock();
        }
    }



    /**
     * This updates the shared default record in place. If the cache has no X509Policy object, the
     * record keeps whatever values it held before.
     */
    private static void applyX509Record()
    {
        try
        {
            defaultX509Record.updateWithJson(cachedPolicy.getJSONObject(POLICY_NAME_X509POLICY));

        }
        catch (JSONException e)
        {
            Log.d(logTag, "failed to update x509 policy record", e);
        }
    }

    private static void broadcastPolicyChange(Context ctx)
    {
        /*
         * Only the PKard service packages broadcast ACTION_POLICY_UPDATED, carrying
         * the current policy as a string, to receivers holding PERMISSION_RECEIVE_POLICY.
         */

        if (ctx.getPackageName().equals("com.fendabex.pkard.service") ||
            ctx.getPackageName().equals("com.fendabex.pkard.service.legacy") ||
            ctx.getPackageName().equals("com.fendabex.pkard.good") ||
            ctx.getPackageName().equals("com.fendabex.pkard.knox") ||
            ctx.getPackageName().equals("com.fendabex.pkard.r2s"))
        {

            Intent intent = new Intent(ACTION_POLICY_UPDATED);
            // The full merged policy travels as a JSON string in the "pkardmanagement" extra. Only
            // receivers holding PERMISSION_RECEIVE_POLICY are delivered the broadcast.
            intent.putExtra("pkardmanagement", cachedPolicy.toString());
            ctx.sendBroadcast(intent, PERMISSION_RECEIVE_POLICY);
            Log.d(logTag, "sending broadcast for policy change");
        }

    }

    /**
     * Writes each operational entry's "value" into the default preferences. An entry that is not
     * forced never overwrites a preference key that already exists. Values of other types, such as
     * Double or JSONArray, are skipped.
     */
    private static void applyOperationalPreferences(Context ctx)
    {
        try
        {
            JSONObject operationalPolicy = cachedPolicy.getJSONObject(POLICY_NAME_OPERATIONALPOLICY);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
            SharedPreferences.Editor myEdit = prefs.edit();


            for (Iterator<String> iter = operationalPolicy.keys(); iter.hasNext();)
            {
                String key = iter.next();

                Object myObject = null;

                try
                {
                    myObject = operationalPolicy.get(key);
                }
                catch (JSONException e)
                {
                    continue;
                }

                if (myObject instanceof JSONObject)
                {
                    // get throws if the descriptor has no "value". That exception is caught by the
                    // outer handler, so every edit made so far is dropped without being applied.
                    Object underlyingValue = ((JSONObject) myObject).get("value");
                    
                    if(((JSONObject)myObject).optBoolean("isForced", false) == false)
                    {
                    	if(prefs.getAll().containsKey(key))
                    	{
                    		continue;
                    	}
                    }
                    
                    if (underlyingValue instanceof String)
                    {
                        myEdit.putString(key, (String) underlyingValue);
                    }
                    else if (underlyingValue instanceof Integer)
                    {
                        myEdit.putInt(key, (Integer) underlyingValue);
                    }
                    else if (underlyingValue instanceof Boolean)
                    {
                        myEdit.putBoolean(key, (Boolean) underlyingValue);
                    }
                    else if (underlyingValue instanceof Float)
                    {
                        myEdit.putFloat(key, (Float) underlyingValue);
                    }
                    else if (underlyingValue instanceof Long)
                    {
                        myEdit.putLong(key, (Long) underlyingValue);
                    }
                }
            }

            myEdit.apply();

        }
        catch (JSONException e)
        {

        }
    }

    /**
     * Get the application policy document as an {link PKPolicy} instance.
     *
     * @return
     *         Application policy as {link PKPolicy} object if UTF8 JSON.
     *         Will be a new instance is no application policy exists.
     */
    public static PKPolicy getOperationalPolicy()
    {
        PKPolicy opPolicy = null;

        try
        {
            opPolicy = new PKPolicy(cachedPolicy.getJSONObject(POLICY_NAME_OPERATIONALPOLICY));
        }
        catch (JSONException e)
        {
            //
            // No operational policy
            //

        }
        catch (NullPointerException e)
        {
        	
        }

        // With no cache, or no operational section, an empty instance is returned. Its policyData
        // is null, so every getter returns its fallback and setValue returns false.
        if (opPolicy == null)
        {
            opPolicy = new PKPolicy();
        }


         opPolicy.policyName = POLICY_NAME_OPERATIONALPOLICY;

        return opPolicy;
    }

    /**
     * Get the path to the policy.
     * 
     * @param ctx
     *        Current application context
     * @return
     *         File object pointing to the path for loading PKardManagement
     *         policy
     */
    public static File getPath(Context ctx)
    {
        return new File(ctx.getFilesDir(), "pkardmanagement");
    }


    /**
     * Returns an empty bundle when nothing is cached. Otherwise the bundle holds the policy as a
     * serializable map under "pkardmanagement".
     */
    public static Bundle getPolicyBundle()
    {
        Bundle policyBundleData = new Bundle();

        if (cachedPolicy == null)
        {
            return policyBundleData;
        }

        try
        {
            // policyLock is used here without ensureLockInitialized. This relies on an earlier
            // load or set having already created the lock.
            policyLock.lock();
            policyBundleData.putSerializable("pkardmanagement", Jws.toMap(cachedPolicy));
        }
        catch (JSONException e)
        {
            Log.e(logTag, "failed to bundle policy", e);

        }
        finally
        {
            policyLock.unlock();
        }

        return policyBundleData;
    }

    /**
     * Get the application policy document about X.509 (certificate) revocation
     * handling.
     *
     * @return
     *         X509 policy as {link PKPolicy} object if UTF8 JSON.
     *         Will be a new instance is no X509Policy document
     */
    public static PKPolicy getX509Policy()
    {
        PKPolicy opPolicy = null;

        try
        {
            opPolicy = new PKPolicy(cachedPolicy.getJSONObject(POLICY_NAME_X509POLICY));
        }
        catch (JSONException e)
        {

        }
        catch (NullPointerException e)
        {
        	
        }
        if (opPolicy == null)
        {
            opPolicy = new PKPolicy();
        }

        opPolicy.policyName = POLICY_NAME_X509POLICY;


        return opPolicy;
    }


    /**
     * Get the pre-parsed X.509 policy document.
     *
     * @return
     *         X.509 policy as object with a default instance if none is found.
     */
    public static TssX509PolicyRecord getX509PolicyRecord()
    {
        return defaultX509Record;
    }


    /**
     * Sets (loads) the application policy from JSON.  The application can use
     * this function to update policy based on changes from its broadcast receiver.
     *
     * @param ctx
     *        Current Application context.
     * @param jsonPolicy
     *        Application policy in UTF8 JSON format
     * @return
     *         true, if successful.
     *         false, if the JSON policy was malformed
     */
    public static boolean setPolicyFromJson(Context ctx, String jsonPolicy)
    {

        // The cache is replaced wholesale, not merged. Malformed JSON leaves the previous cache in
        // place and returns false.
        ensureLockInitialized();
        boolean success = false;

        policyLock.lock();

        try
        {
            cachedPolicy = new JSONObject(jsonPolicy);
            success = true;
        }
        catch (JSONException e)
        {
            // fallthrough
        }

        policyLock.unlock();

        if (success == true)
        {
            applyX509Record();
            applyOperationalPreferences(ctx);
        }
        return success;
    }

    /**
     * Sets (loads) the application policy from JSON, optionally broadcasting
     * the policy change afterwards.
     *
     * @param ctx
     *        Current Application context.
     * @param jsonPolicy
     *        Application policy in UTF8 JSON format
     * @param shouldBroadcast
     *        true to broadcast the policy change when the policy was set
     * @return
     *         true, if successful.
     *         false, if the JSON policy was malformed
     */
    public static boolean setPolicyFromJson(Context ctx, String jsonPolicy, boolean shouldBroadcast)
    {
        boolean success = setPolicyFromJson(ctx, jsonPolicy);

        if (success && shouldBroadcast)
        {
            broadcastPolicyChange(ctx);
        }
        return success;
    }

    /**
     * Creates a new instance of the {@link com.fendabex.pkard.sdk.deployment.PKPolicy} class, carrying
     * the JSON data representing the decoded of unencoded policy data.
     *
     * Use get[Operational, X509]Policy to access current policy data.
     *
     * @param obj
     *        JSONObject constructed from the application policy data
     */
    public PKPolicy(JSONObject obj)
    {
        policyData = obj;
    }

    public PKPolicy()
    {
    }

    /**
     * Gets the value of a boolean policy.  This is a local method that operates on the {@link com.fendabex.pkard.sdk.deployment.PKPolicy} instance.
     * The object key can exist at multiple levels which match the position in the associated managed application
     * configuration policy document.
     *
     *
     * @param key
     *        appconfig key name
     *
     * @return
     *         if policy key exists, or if unset, returns value set, or false if the policy
     *         is nullified.  No exception checking or preference support is applied.
     */
    public boolean getBool(String key)
    {
        try {

            Object object = policyData.get(key);

            if (object instanceof JSONObject)
            {
                return ((JSONObject) object).getBoolean("value");
            }
            else if (object instanceof Boolean)
            {
                return (Boolean) object;
            }

        } catch (JSONException e) {
            //
            // FALLTHROUGH
            //
        }
        catch (NullPointerException e)
        {
        	
        }

        return false;
    }

    public boolean getBoolFallback(String key, boolean fallback)
    {
        try {

            Object object = policyData.get(key);

            if (object instanceof JSONObject)
            {
                Log.d(logTag, "getting object's value for " + key);
                
                return ((JSONObject) object).getBoolean("value");
            }
            else if (object instanceof Boolean)
            {
                return (Boolean) object;
            }

        } catch (JSONException e) {
            //
            // FALLTHROUGH
            //
        }
        catch (NullPointerException e)
        {
            //
            // FALLTHROUGH
            //
        }

        return fallback;
    }


    /**
     * Gets the value of an int policy.  This is a local method that operates on the {@link com.fendabex.pkard.sdk.deployment.PKPolicy} instance.
     * The object key can exist at multiple levels which match the position in the associated managed application
     * configuration policy document.
     *
     *
     * @param key
     *        appconfig key name
     *
     * @return
     *         Returns the int value set, or 0 if the policy
     *         is nullified.  No exception checking is applied.
     */
    public int getInt(String key)
    {
        try {

            Object object = policyData.get(key);

            // A descriptor's "value" is coerced by getInt, so a string such as "5" gives 5. A bare
            // value is accepted only if it is an Integer; a Long or a Double falls back to 0.
            if (object instanceof JSONObject)
            {
                return ((JSONObject) object).getInt("value");
            }
            else if (object instanceof Integer)
            {
                return (Integer) object;
            }

        } catch (JSONException e) {
            //
            // FALLTHROUGH
            //
        }
        catch (NullPointerException e)
        {
            //
            // FALLTHROUGH
            //
        }

        return 0;
    }


    /**
     * Gets the value of an int policy.  This is a local method that operates on the {@link com.fendabex.pkard.sdk.deployment.PKPolicy} instance.
     * The object key can exist at multiple levels which match the position in the associated managed application
     * configuration policy document.
     *
     *
     * @param key
     *        appconfig key name
     *
     * @param fallback
     *        value to fall back on if the key is not found
     *
     * @return
     *         Returns the int value set, or the fallback
     *         if the policy is nullified.  No exception checking is applied.
     */
    public int getIntFallback(String key, int fallback)
    {
        try {

            Object object = policyData.get(key);

            if (object instanceof JSONObject)
            {
                return ((JSONObject) object).getInt("value");
            }
            else if (object instanceof Integer)
            {
                return (Integer) object;
            }

        } catch (JSONException e) {
            //
            // FALLTHROUGH
            //
        }
        catch (NullPointerException e)
        {
            //
            // FALLTHROUGH
            //
        }

        return fallback;
    }

    /**
     * Gets the value of an String policy.  This is a local method that operates on the {@link com.fendabex.pkard.sdk.deployment.PKPolicy} instance.
     * The object key can exist at multiple levels which match the position in the associated managed application
     * configuration policy document.
     *
     *
     * @param key
     *        appconfig key name
     *
     * @return
     *         Returns the String value set, or null if the policy
     *         is nullified.  No exception checking is applied.
     */
    public String getString(String key)
    {
        try {

            Object object = policyData.get(key);

            if (object instanceof JSONObject)
            {
                return ((JSONObject) object).getString("value");
            }
            else if (object instanceof String)
            {
                return (String) object;
            }

        } catch (JSONException e) {
            //
            // FALLTHROUGH
            //
        }
        catch (NullPointerException e)
        {
            //
            // FALLTHROUGH
            //
        }

        return null;
    }

    /**
     * Gets the value of an String policy.  This is a local method that operates on the {@link com.fendabex.pkard.sdk.deployment.PKPolicy} instance.
     * The object key can exist at multiple levels which match the position in the associated managed application
     * configuration policy document.
     *
     *
     * @param key
     *        appconfig key name
     *
     * @param fallback
     *        value to fall back on if the key is not found
     *
     * @return
     *         Returns the String value set, or the fallback if the policy
     *         is nullified.  No exception checking is applied.
     */
    public String getStringFallback(String key, String fallback)
    {
        try {

            Object object = policyData.get(key);

            if (object instanceof JSONObject)
            {
                return ((JSONObject) object).getString("value");
            }
            else if (object instanceof String)
            {
                return (String) object;
            }

        } catch (JSONException e) {
            //
            // FALLTHROUGH
            //
        }
        catch (NullPointerException e)
        {
            //
            // FALLTHROUGH
            //
        }

        return fallback;
    }

    /**
     * Gets the value of a string list policy.  This is a local method that operates on the {@link com.fendabex.pkard.sdk.deployment.PKPolicy} instance.
     * The object key can exist at multiple levels which match the position in the associated managed application
     * configuration policy document.
     *
     *
     * @param key
     *        appconfig key name
     *
     * @return
     *         Returns the list of strings set, or null if the policy
     *         is nullified.  No exception checking is applied.
     */
    public ArrayList<String> getStringList(String key)
    {
        try {

            Object object = policyData.get(key);

            // Only the descriptor form is read here; a bare JSONArray gives null. Any element that
            // cannot be read as a string discards the whole list.
            if (object instanceof JSONObject)
            {
                JSONArray objectArray = ((JSONObject) object).getJSONArray("value");

                ArrayList<String> strings = new ArrayList<String>();

                for (int i = 0; i < objectArray.length(); i++)
                {
                    strings.add(objectArray.getString(i));
                }

                return strings;
            }

        }
        catch (JSONException e)
        {
            // fallthrough
        }
        catch (NullPointerException e)
        {
            //
            // FALLTHROUGH
            //
        }

        return null;
    }


    /**
     * Gets the raw object stored in the policy.  This is a local method that operates on the {@link com.fendabex.pkard.sdk.deployment.PKPolicy} instance.
     * The object key can exist at multiple levels which match the position in the associated managed application
     * configuration policy document.
     *
     *
     * @param key
     *        appconfig key name
     *
     * @return
     *         Returned raw object, or if the policy
     *         is nullified, will return null.  No exception checking is applied and should be tolerated.
     */
    public Object getValueForKey(String key)
    {
        try {

            return policyData.get(key);

        } catch (JSONException e) {
            //
            // FALLTHROUGH
            //
        }
        catch (NullPointerException e)
        {
            //
            // FALLTHROUGH
            //
        }

        return null;
    }


    /**
     * Checks whether the existing managed policy forces a preference to be applied.  This is a local method that operates
     * on the {@link com.fendabex.pkard.sdk.deployment.PKPolicy} instance.
     *
     * @param key
     *        appconfig key name
     *
     * @param fallback
     *        return value in the likely event that the key cannot be found or is malformed
     *
     * @return
     *         Returns boolean indicating whether the policy key is forced.
     */
    public boolean isForced(String key, boolean fallback)
    {
        try {

            // A bare value, with no descriptor, is never treated as forced and gives the fallback.
            // A descriptor without "isForced" also gives the fallback.
            Object object = policyData.get(key);

            if ( object instanceof JSONObject)
            {
                return ((JSONObject) object).getBoolean("isForced");
            }

        } catch (JSONException e) {
            //
            // FALLTHROUGH
            //
        }
        catch (NullPointerException e)
        {
        	
        }

        return fallback;
    }

    /**
     * Gets an iterator for the current policy document.
     *
     * @return
     *         Iterator of type String for all keys of the JSON document
     */
    public Iterator<String> iterator()
    {
        return policyData.keys();
    }

    /**
     * Sets the value for key to boolean 'value' as an alias to {@link #setValue}.  This is a local method that operates on the {@link com.fendabex.pkard.sdk.deployment.PKPolicy} instance.
     * Setting policy values will commit to any of the associated default preferences to the applications
     * default preferences via {@link android.preference.PreferenceManager}.
     *
     * @param key
     *        Name of the policy keyed value
     *
     * @param value
     *         Value to set for the key
     */
    public boolean setBool(String key, boolean value)
    {
        return setValue(key, new Boolean(value));
    }

    /**
     * Internal method. The application should not set its own policy context.
     *
     * @param ctx
     *        Current application context
     */
    public void setContext(Context ctx)
    {
        context = ctx;
    }

    /**
     * Sets the value for key to float 'value' as an alias to {@link #setValue}.  This is a local method that operates on the {@link com.fendabex.pkard.sdk.deployment.PKPolicy} instance.
     * Setting policy values will commit any of the associated default preferences to the applications
     * default preferences via {@link android.preference.PreferenceManager}.
     *
     * @param key
     *        Name of the policy keyed value
     *
     * @param value
     *         Value to set for the key
     */
    public boolean setFloat(String key, float value)
    {
        return setValue(key, new Float(value));
    }

    /**
     * Sets the value for key to int 'value' as an alias to {@link #setValue}.  This is a local method that operates on the {@link com.fendabex.pkard.sdk.deployment.PKPolicy} instance.
     * Setting policy values will commit to any of the associated default preferences to the applications
     * default preferences via {@link android.preference.PreferenceManager}.
     *
     * @param key
     *        Name of the policy keyed value
     *
     * @param value
     *         Value to set for the key
     */
    public boolean setInt(String key, int value)
    {
        return setValue(key, new Integer(value));
    }

    /**
     * Helper function for updating the internal policy
     * @param obj
     *        JSONObject created from client code and updates the internal state
     */
    public void setPolicyData(JSONObject obj)
    {
        policyData = obj;
    }

    /**
     * Sets the value for key to String 'value' as an alias to {@link #setValue}.  This is a local method that operates on the {@link com.fendabex.pkard.sdk.deployment.PKPolicy} instance.
     * Setting policy values will commit any of the associated default preferences to the applications
     * default preferences via {@link android.preference.PreferenceManager}.
     *
     * @param key
     *        Name of the policy keyed value
     *
     * @param value
     *         Value to set for the key
     */
    public boolean setString(String key, String value)
    {
        return setValue(key, value);
    }

    /**
     * Sets the value for key.  This is a local method that operates on the {@link com.fendabex.pkard.sdk.deployment.PKPolicy} instance.
     * Forced values are not overridden.  The parity of the item's
     * current type to the passed in value is not checked.
     *
     * Setting operational policy values will commit them to the applications
     * default preferences via {@link android.preference.PreferenceManager}.
     *
     *
     * @param key
     *        Name of the policy keyed value
     *
     * @param value
     *         Value to set for the key
     *
     * @return
     *         true, if the policy was set for key
     *         false, if the key is forced or the value could not be set
     */
    public boolean setValue(String key, Object value)
    {
        boolean result = false;
        Log.d(logTag, "setting value for " + key);
        try
        {
            // Forced keys are left unchanged and the method returns false. An existing key whose
            // value is bare, not a descriptor, is also left as it is, yet still gets written to
            // the cache and preferences below.
            if ( isForced(key, false) != true)
            {
                if (policyData.has(key))
                {
                    Object policyKey = policyData.get(key);

                    if (policyKey instanceof JSONObject)
                    {
                        ((JSONObject) policyKey).put("value", value);
                        policyData.put(key, policyKey);
                    }
                }
                else
                {
                    JSONObject descriptor = new JSONObject();
                    descriptor.put("value", value);
                    policyData.put(key, descriptor);
                }

                try
                {
                    policyLock.lock();

                    // The whole section is stored back under policyName. For an instance built
                    // with the no-argument constructor, that name is "dynamic".
                    cachedPolicy.put(policyName, policyData);

                    if (policyName.equals(POLICY_NAME_OPERATIONALPOLICY))
                    {
                        // Only operational values reach the preferences, and
                        // commitOperationalValue needs a context set through setContext.
                        commitOperationalValue(key, value);
                    }
                    else
                    {
                        Log.w(logTag, "application modified policy value that is not OPERATIONAL in nature");
                    }


                    result = true;

                }
                catch (JSONException e)
                {
                    //
                    // failed to commit
                    //
                }
                finally
                {
                    policyLock.unlock();
                }
            }
        }
        catch (JSONException e)
        {
            Log.e(logTag, "set policy failed", e);
        }
        catch (NullPointerException e)
        {
            Log.e(logTag, "set policy failed", e);
        }

        return result;
    }

    private void commitOperationalValue(String key, Object value)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor myEdit = prefs.edit();

        // Long and other types are not written to preferences, even though the policy itself holds
        // them.
        if (value instanceof Integer)
        {
            myEdit.putInt(key, (Integer) value);
        }
        else if (value instanceof String)
        {
            myEdit.putString(key, (String) value);
        }
        else if (value instanceof Boolean)
        {
            myEdit.putBoolean(key, (Boolean) value);
        }
        else if (value instanceof Float)
        {
            myEdit.putFloat(key, (Float) value);
        }

        Log.d(logTag, "commit value for " + key + " to value " + value);

        myEdit.apply();
    }


    /*
     * Loads the bundled default policy from the application assets into the
     * cache, falling back to the predetermined X.509 defaults.
     */
    private static void loadBundledPolicy(Context ctx)
    {
        String jsonString = "";

        try
        {
            InputStream defPolicyStream =
                    ctx.getAssets().open("pkardmanagement/default.pkardmanagement");


            // If the stream is null, cachedPolicy is left unchanged, which can leave it null on
            // first load.
            if (defPolicyStream != null)
            {
                byte[] policyData =
                        MiscHelper.readFully(defPolicyStream, -1);

                if (policyData != null)
                {
                    jsonString = new String(policyData);
                    // Files of two characters or fewer, such as "{}", are treated as empty, and
                    // the cache is seeded from the default X.509 record.
                    if (jsonString.length() > 2)
                    {
                        cachedPolicy = new JSONObject(jsonString);
                    }
                    else
                    {
                        Log.d(logTag, "no bundled policy loaded: using predetermined defaults");
                        cachedPolicy = defaultX509Record.toJson();
                    }
                }
            }
            else
            {
                Log.d(logTag, "no default.pkardmanagememnt input stream");
            }
        }
        catch (IOException e)
        {
            Log.e(logTag, "failed to load bundle policy, default.pkardmanagement may not exist");
            cachedPolicy = defaultX509Record.toJson();
        }
        catch (JSONException e)
        {
            Log.e(logTag, "failed to load bundle policy, default.pkardmanagement may not exist");
            cachedPolicy = defaultX509Record.toJson();
        }

    }


    /**
     * Merges newPolicy into the target recursively. Keys present as objects on both sides are
     * merged deeper, and everything else overwrites the target. Example:
     * {"OperationalPolicy":{"a":1}} merged into {"OperationalPolicy":{"b":2}} gives
     * {"OperationalPolicy":{"a":1,"b":2}}.
     */
    private static int mergePolicyObjects(JSONObject newPolicy, JSONObject targetPolicy)
    {

        /*
         * If target policy isn't set, the cached policy receives the new fields.
         * If cachedPolicy is null, the default X.509 policy is used as the target.
         */
        if (targetPolicy == null)
        {
            targetPolicy = cachedPolicy;
        }

        if (targetPolicy == null)
        {
            // The fallback target is a new object that is not stored anywhere, so what is merged
            // into it is lost.
            targetPolicy = defaultX509Record.toJson();
        }

        try
        {
            Iterator<String> iter = newPolicy.keys();

            // Obtain each top level object in the managed configuration file.
            while(iter.hasNext())
            {
                String key = iter.next();

                Log.d(logTag, "merging key from new policy: " + key);

                // Check if this top level object exists in the cached configuration.
                Object target = null;

                try
                {
                    target = targetPolicy.get(key);
                }
                catch (JSONException e)
                {

                }

                // If the top level object exists in the base configuration and the new value is
                // an object too (a bare value overwrites a descriptor)
                if (target != null && target instanceof JSONObject && newPolicy.get(key) instanceof JSONObject)
                {
                    //
                    // enumerate deeper
                    //

                    mergePolicyObjects(newPolicy.getJSONObject(key), (JSONObject) target);
                }
                else // target doesn't exist at policy object
                {
                    //
                    // install the object in the tree
                    //

                    targetPolicy.put(key, newPolicy.get(key));
                }
            }
        }
        catch (JSONException e)
        {
            Log.e(logTag, "failed to merge policy into cache", e);

            return Jws.kJWSErrorInvalidPayload;
        }

        return Jws.TSSJwsErrSucceed;
    }


    /*
        @return 10: removeall policy file was loaded
                 0: import was successful
                 8: json exception
                 1: no JSON payload in the policy file
                 6: the policy file could not be decoded or authenticated
                 2: not a policy file
     */
    private static int loadPolicyFile(Context context, File fileToLoad)
    {
        Date lastModifiedDate = new Date(fileToLoad.lastModified());

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();

        // The name is checked without the dot, unlike the directory filter. A file given directly,
        // such as "xpkardmanagement", is also accepted.
        if (fileToLoad.getName().endsWith("pkardmanagement"))
        {
            PKBuffer retrievedMobileConfig = null;

            // The file must decode as a JWS. The OID given is the code-signing extended key usage,
            // and 0 is passed unchanged.
            retrievedMobileConfig = Jws.decodeJwsFile(fileToLoad.getAbsolutePath(), "1.3.6.1.5.5.7.3.3", 0);

            if (retrievedMobileConfig != null)
            {
                JSONObject pkardManagementJson = Jws.GetJsonFromData(retrievedMobileConfig);

                if (pkardManagementJson != null)
                {
                    int applyResult = applyPolicyObject(context, pkardManagementJson);

                    if (applyResult == Jws.TSSJwsErrSucceed || applyResult == Jws.TSSJwsErrSucceedRemoveFile || applyResult == Jws.TSSJwsErrSucceedSaveFile)
                    {
                        Log.d(logTag, "Loaded managed policy - " + fileToLoad.getName());
                    }

                    return applyResult;

                }
                else
                {
                    return 1; // unable to extract the JSON payload from the policy file
                }
            }
            else
            {
                // fail to decode or deserialize package
                return Jws.kJWSErrorSignatureNotVerified;
            }

        }
        else
        {
            return 2; // cannot import
        }
    }


    /*
     * Applies a decoded policy object: removes the stored policy files when
     * requested, merges the policy into the cache and removes the preferences
     * listed in "RemovePreferences".
     */
    private static int applyPolicyObject(Context context, JSONObject pkardManagementJson)
    {
        int mergeResult = 0;

        try
        {
            if (pkardManagementJson != null)
            {
                boolean removeOthers = false;
                boolean removeAll = false;

                try
                {
                    // A missing or non-boolean flag counts as false.
                    removeAll = pkardManagementJson.getBoolean("RemoveAllPolicies");
                }
                catch (JSONException e)
                {

                }

                try
                {
                    removeOthers = pkardManagementJson.getBoolean("RemoveOtherPolicies");
                }
                catch (JSONException e)
                {

                }

                // Both flags delete every stored .pkardmanagement file. Remove-all then skips the
                // merge and returns 10, while remove-others merges this policy and keeps its
                // result.
                if (removeAll || removeOthers)
                {
                    /**
                     * delete the stored policy files
                     */
                    File bundlePath = context.getFilesDir();

                    File dirPolicies = new File(bundlePath, "pkardmanagement");

                    if(dirPolicies.canWrite() != true)
                    {
                        dirPolicies.setWritable(true, true);
                    }

                    File[] files = dirPolicies.listFiles();


                    if(files != null)
                    {
                        for(File file : files)
                        {
                            if (file.getAbsolutePath().endsWith(".pkardmanagement"))
                            {
                                Log.d(logTag, "Removed managed policy - " + file.getName());
                                file.delete();
                            }

                        }
                    }


                    // canWrite is checked again, after the directory was made writable, so write
                    // access is taken away only if the earlier call failed.
                    if(dirPolicies.canWrite() != true)
                    {
                        dirPolicies.setWritable(false, true);
                    }

                    if (removeAll)
                    {
                        //
                        // don't merge the replacement policy
                        //

                        mergeResult = Jws.TSSJwsErrSucceedRemoveFile;


                    }
                    else if (removeOthers)
                    {
                        //
                        // merge the replacement policy
                        //

                        mergeResult = mergePolicyObjects(pkardManagementJson, null);

                    }

                }
                else // merge only
                {
                    mergeResult = mergePolicyObjects(pkardManagementJson, null);
                }

                if (mergeResult == Jws.TSSJwsErrSucceed || mergeResult == Jws.TSSJwsErrSucceedRemoveFile || mergeResult == Jws.TSSJwsErrSucceedSaveFile)
                {
                    Log.d(logTag, "Loaded managed policy data");
                }


                //
                // remove the preferences listed by the policy
                //
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                SharedPreferences.Editor myEdit = prefs.edit();

                // The RemoveAllPreferences value is read but has no effect here. The handlers only
                // commit an empty edit.
                try
                {
                    pkardManagementJson.getBoolean("RemoveAllPreferences");
                }
                catch (JSONException e)
                {
                    if (myEdit != null)
                    {
                        myEdit.commit();
                    }

                }

                //
                // get the array of preferences to remove, if any
                //

                JSONArray toRemovePrefs = null;

                try
                {
                    toRemovePrefs = pkardManagementJson.getJSONArray("RemovePreferences");
                }
                catch (JSONException e)
                {
                    if (myEdit != null)
                    {
                        myEdit.commit();
                    }

                }

                if (toRemovePrefs != null)
                {
                    //
                    // run through the keys and remove them from the edit
                    // envionrment
                    //

                    for (int i = 0; i < toRemovePrefs.length(); i++)
                    {
                        // A non-string entry throws, and the method returns 8 after the merge has
                        // already happened.
                        myEdit.remove(toRemovePrefs.getString(i));
                    }
                }

                myEdit.commit();

            }
        }
        catch (JSONException e)
        {
            Log.e(logTag, "problem in loading policy:\n", e);

            
            return Jws.kJWSErrorInvalidPayload;
        }
        
        return mergeResult;

    }


    /*
     * Copies the application's default preferences into the cached operational
     * policy, leaving forced policy values untouched.
     */
    private static void syncPreferencesIntoPolicy(Context context)
    {
        try
        {
            Map<String, ?> allPrefs = PreferenceManager.getDefaultSharedPreferences(context).getAll();
            JSONObject operationalPolicy;

            try
            {
                operationalPolicy = cachedPolicy.getJSONObject(POLICY_NAME_OPERATIONALPOLICY);
            }
            catch (JSONException e)
            {
                operationalPolicy = new JSONObject();
            }

            for (String key : allPrefs.keySet())
            {
                Object prefValue = allPrefs.get(key);

                // Existing descriptors take the preference value unless forced. A bare value that
                // is not an object is left as it is. Preferences with no policy entry are added as
                // unforced descriptors.
                if (operationalPolicy.has(key))
                {
                    Object policyEntry = operationalPolicy.get(key);

                    if (!(policyEntry instanceof JSONObject))
                    {
                        Log.w(logTag, "cached operation policy is not an object, rather a " + policyEntry.getClass().getName());
                        continue;
                    }

                    if (!((JSONObject) policyEntry).optBoolean("isForced", false))
                    {
                        ((JSONObject) policyEntry).put("value", prefValue);
                        operationalPolicy.put(key, policyEntry);
                    }
                    continue;
                }

                JSONObject descriptor = new JSONObject();
                descriptor.put("value", prefValue);
                descriptor.put("isForced", false);
                operationalPolicy.put(key, descriptor);
            }

            // This runs even when the section was newly created, so the operational section always
            // exists afterwards.
            cachedPolicy.put(POLICY_NAME_OPERATIONALPOLICY, operationalPolicy);
        }
        catch (JSONException e)
        {
            Log.e(logTag, "failed to merge preferences into operational policy", e);
        }
    }


    private static void mapGoodDataKeys(Context context, JSONObject dataAsObject)
    {
        // Only packages whose name contains "good" have their keys mapped; data for all other
        // packages passes through unchanged.
        if (!context.getPackageName().contains("good"))
        {
            return;
        }


        try {

            /*
                Rename MDM policy keys to match the ones expected by the X509 and Operation policy dialogues
                        key: "X509"          value: {x509} ---> key: "X509Policy"        value: {x509}
                        key: "Operational"   value: {op}   ---> key: "OperationalPolicy" value: {op}
             */
            if ( dataAsObject.has("X509"))
            {
                Object x509Policy = null;

                try {
                    x509Policy = dataAsObject.get("X509");
                    dataAsObject.remove("X509");

                    dataAsObject.put(POLICY_NAME_X509POLICY, x509Policy);
                } catch(JSONException e){

                }
            }
            if ( dataAsObject.has("Operational") || dataAsObject.has(POLICY_NAME_OPERATIONALPOLICY))
            {
                Object operationalPolicyObj = null;

                try {
                    operationalPolicyObj = dataAsObject.get("Operational");
                    dataAsObject.remove("Operational");
                } catch(JSONException e){
                    // This branch is reached when "Operational" is absent; the data then already
                    // uses the internal key name.
                    operationalPolicyObj = dataAsObject.get(POLICY_NAME_OPERATIONALPOLICY);
                }

                for (String booleanKey : booleanPolicyKeys)
                {
                    if (((JSONObject)operationalPolicyObj).has(booleanKey)) {
                        JSONObject dict = new JSONObject();
                        // Boolean keys arrive as integers. -1 means off and user-changeable, 0
                        // means forced off, 1 means forced on, and any other number means on and
                        // user-changeable. A value that is already a descriptor makes getInt
                        // throw, which ends the mapping.
                        int v = ((JSONObject) operationalPolicyObj).getInt(booleanKey);

                        switch (v) {
                            case -1: // user may change
                                dict.put("value", false);
                                dict.put("isForced", false);

                                break;

                            case 0: // mandatory no
                                dict.put("value", false);
                                dict.put("isForced", true);

                                break;

                            case 1: // mandatory yes
                                dict.put("value", true);
                                dict.put("isForced", true);

                                break;

                            default:
                                dict.put("value", true);
                                dict.put("isForced", false);

                                break;
                        }

                        ((JSONObject) operationalPolicyObj).put(booleanKey, dict);
                    }
                }

                for (java.util.Iterator<String> i = ((JSONObject) operationalPolicyObj).keys(); i.hasNext(); )
                {
                    String key = i.next();

                    // Every remaining bare value is wrapped as an unforced descriptor, so the
                    // getters and applyOperationalPreferences treat it the same as an MDM value.
                    if ( !(((JSONObject) operationalPolicyObj).get(key) instanceof JSONObject))
                    {
                        ((JSONObject) operationalPolicyObj).get(key);
                        JSONObject dict = new JSONObject();

                        dict.put("value", ((JSONObject) operationalPolicyObj).get(key));
                        dict.put("isForced", false);

                        ((JSONObject) operationalPolicyObj).put(key, dict);

                    }
                }

                dataAsObject.put(POLICY_NAME_OPERATIONALPOLICY, operationalPolicyObj);
            }


        }
        catch(JSONException ex){
            Log.e(logTag, "error mapping GD keys to internal keys");
        }
    }
}
