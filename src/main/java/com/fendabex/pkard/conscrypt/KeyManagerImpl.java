/*
 * Acts as the TLS key manager that decides which private key and certificate chain a connection
 * presents, taken from a KeyStore snapshot held in keyEntries and rebuilt whenever the SDK reports
 * a key storage change. A client alias is found in this order: a host callback, a persisted
 * host-to-alias cache, a short-lived pending choice, and finally a user prompt. The prompt lists
 * keys filtered by site assertions read from bundled JSON assets and sorted by preferred names. A
 * completed handshake turns a pending choice into a cached one. The static maps and appContext are
 * shared by all instances, and bindContext or bindActivity must set the context before any cache
 * file is read or written.
 */
package com.fendabex.pkard.conscrypt;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import com.fendabex.pkard.sdk.CertChoiceValue;
import com.fendabex.pkard.sdk.PKCertChoice;
import com.fendabex.pkard.sdk.PKCertDecision;
import com.fendabex.pkard.sdk.PKCertDecisionActivity;
import com.fendabex.pkard.sdk.PKWaitForKeyAliasesActivity;
import com.fendabex.pkard.sdk.PKardSDK;
import com.fendabex.pkard.util.CRLCache;
import com.fendabex.pkard.util.Log;
import com.fendabex.pkard.util.MiscHelper;
import com.fendabex.pkard.util.OCSPCache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.UnrecoverableEntryException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedKeyManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also acts as the handshake listener that confirms pending choices and as the result callback the
 * decision activity reports the user's pick to.
 */
public class KeyManagerImpl extends X509ExtendedKeyManager implements HandshakeCompletedListener, PKCertDecisionActivity.ResultCallback
{
	/**
	 * Used for the files directory, the assets and starting the decision activity. loadCache and
	 * saveCache dereference it, so it must be set first.
	 */
	private static Context appContext = null;
	/**
	 * Holds, for each host, the alias picked in this session but not yet confirmed by a completed
	 * handshake. Each entry is dropped 20 seconds after setPendingChoice adds it, unless it is
	 * first moved to choiceCache.
	 */
	private static ConcurrentHashMap<String, String> pendingChoices = new ConcurrentHashMap<String, String>();
	/**
	 * Maps a host name or numeric address to an alias. The whole map is serialized to the file
	 * PKCertChoiceMapCache, and loadCache replaces this reference with the map it reads.
	 */
	private static ConcurrentHashMap<String, String> choiceCache = new ConcurrentHashMap<String, String>();
	/**
	 * Set only after loadCache succeeds, so a failed load is tried again on the next call.
	 */
	private static boolean cacheLoaded = false;
	/**
	 * When set, the next loadCache call wipes the cache file and the maps, then reloads.
	 */
	public static boolean needsCacheReset = false;
	/**
	 * Read and incremented only under the pendingDecisions lock. Ids start at 0 and are never
	 * reused.
	 */
	private static int decisionCounter = 0;
	/**
	 * Decisions that are still waiting for the user. While it is not empty, pkardChooseClientAlias
	 * blocks new callers.
	 */
	private static SparseArray<PKCertDecision> pendingDecisions = new SparseArray<> ();
	private static KeyManagerImpl instance = null;
	public static PKWaitForKeyAliasesActivity waitForKeyAliasesActivity = null;
	public static PKCertDecisionActivity certDecisionActivity = null;
	public static Object waitObj = new Object ();
	/**
	 * A single decision object that every askUserForChoice call reuses. It is both the result
	 * holder and the monitor the waiting thread sleeps on.
	 */
	public static PKCertDecision choice = new PKCertDecision ();
	public static ArrayList<AssertionItem> sitesDataBase = null;

	/**
	 * Keys for the intent that starts the decision activity. Each one extends the base action
	 * string.
	 */
	public static final String DECISION_INTENT = "com.fendabex.pkard.sdk.CERTDECISION";
	public static final String DECISION_INTENT_ID = DECISION_INTENT + ".decisionId";
	public static final String DECISION_INTENT_HOST = DECISION_INTENT + ".host";
	public static final String DECISION_INTENT_CERT = DECISION_INTENT + ".cert";
	public static final String DECISION_INTENT_CHOICE = DECISION_INTENT + ".decisionChoice";

	/**
	 * The first-to-last order that sortAliases puts these names in when they are present.
	 */
	private static final String[] preferredAliases = {"Identity", "Email Signing", "PIV Authentication", "ET-PIV Authentication", "ET-PIV Digital Signature"};

	/**
	 * Maps alias to key entry. All reads and the rebuild in prepareKeySet lock this table, so a
	 * reader sees either the old set or the new one.
	 */
	private final Hashtable<String, KeyStore.PrivateKeyEntry> keyEntries = new Hashtable<String, KeyStore.PrivateKeyEntry>();
	private KeyStore keyStore = null;
	private char[] keyStorePassword = null;
	private PKCertChoice certChoiceCallback = null;
	/**
	 * Runs key set reloads one at a time, away from the SDK callback thread.
	 */
	private Executor executor = Executors.newSingleThreadExecutor();
	private Handler mainHandler;

	/**
	 * The last result of pkardChooseClientAlias, which forceCertChoiceForOwa stores for a URL's
	 * host.
	 */
	String lastChoice = null;
	/**
	 * Set by getIdentitiesForHost and read by askUserForChoice within the same alias choice.
	 */
	boolean assertionMatched = false;

	/**
	 * Loads the key set at once, then subscribes to key storage changes so the set is rebuilt
	 * later. Without an SDK instance, the keys stay as first loaded.
	 */
	public KeyManagerImpl (KeyStore keyStore, char[] keyStorePassword)
	{
		this.keyStore = keyStore;
		this.keyStorePassword = keyStorePassword;
		prepareKeySet ();

		final  PKardSDK sdk = PKardSDK.getCurrentInstance ();
		if (null != sdk)
		{
			sdk.addEventListener
				(
					new PKardSDK.PKardSDKEvents ()
					{
						@Override
						public void onPKardConnected ()
						{
						}

						@Override
						public void onPKardDisconnected ()
						{
						}

						@Override
						public void onKeyStorageChanged (boolean blnAdded, String deviceGuid)
						{
							Log.d ("KeyManagerImpl", "key set changed, preparing");
							// Because the executor is single-threaded, reloads queue up instead of
							// overlapping. The keyEntries lock still keeps readers apart from each
							// rebuild.
							executor.execute
								(
									new Runnable ()
									{
										@Override
										public void run()
										{
											prepareKeySet ();
										}
									}
								);
						}
					}
				);
		}
		else
		{
			Log.d ("KeyManagerImpl", "sdk is null: can't reload keys");
		}
		mainHandler = new Handler(Looper.getMainLooper());
		// Static callers reach the most recently constructed manager through this field.
		instance = this;
	}

	/**
	 * Returns the value last looked up. A non-empty cache entry wins; otherwise it returns
	 * whatever pendingChoices holds for the host, which may be null or empty.
	 */
	public static String aliasFromHost (String hostName)
	{
		String retVal = null;
		String s = null;
		if (null != choiceCache)
		{
			s = choiceCache.get (hostName);
			if ((null != s) && (s.length() > 0))
			{
				Log.d("KeyManagerImpl", "aliasFromHost from cache: " + s);
				retVal = s;
			}
		}

		if (null == retVal)
		{
			if (null != pendingChoices)
			{
				s = pendingChoices.get (hostName);
				if ((null != s) && (s.length() > 0))
				{
					Log.d("KeyManagerImpl", "aliasFromHost from pending selection: " + s);
				}
			}
		}
		return s;
	}

	static KeyManagerImpl getInstance ()
	{
		return instance;
	}

	/**
	 * Synchronized on the class. The cache file is read with Java serialization at most once per
	 * successful load. An IOException leaves cacheLoaded false so the load is retried.
	 */
	private static synchronized void loadCache ()
	{
		if (!cacheLoaded)
		{
			try
			{
				File file = new File (appContext.getFilesDir().getPath() + File.separator + "PKCertChoiceMapCache");
				// An empty file is skipped because ObjectInputStream fails on a stream with no
				// header, and the file is created empty further down.
				if (file.exists () && file.length() != 0)
				{
					FileInputStream fis = new FileInputStream(file);
					ObjectInputStream ois = new ObjectInputStream(fis);
					try {
						// The cast checks only that the object is a ConcurrentHashMap. On a
						// mismatch the file is deleted and then recreated empty below.
						choiceCache = (ConcurrentHashMap<String, String>) ois.readObject();
					} catch (ClassCastException e) {
						file.delete();
					}
					ois.close();
					fis.close();
				}
				if (!file.exists ())
				{
					file.createNewFile ();
				}
				if (null == choiceCache)
				{
					choiceCache = new ConcurrentHashMap<String, String>();
				}
				cacheLoaded = true;
			}
			catch (IOException | ClassNotFoundException cnfe)
			{
				Log.e ("KeyManagerImpl", "failed preparing cache", cnfe);
			}
		}

		// The flag is cleared before the reload, so the nested loadCache call does not reset the
		// cache again.
		if (needsCacheReset)
		{
			KeyManagerImpl.resetCache (appContext);
			needsCacheReset = false;
			KeyManagerImpl.loadCache ();
		}
	}

	/**
	 * Empties the table and refills it with every private-key entry, opening each one with the
	 * same store password. If listing the aliases fails, the table stays empty. A failing alias is
	 * logged and skipped, and the rest still load.
	 */
	private void prepareKeySet ()
	{
		Log.d ("KeyManagerImpl", "prepare key set");
		synchronized(keyEntries)
		{
			keyEntries.clear ();
			KeyStore.PrivateKeyEntry e = null;
			String alias = null;
			Log.d ("KeyManagerImpl", "reset key set");
			Enumeration<String> aliases = null;
			try
			{
				aliases = keyStore.aliases ();
			}
			catch (KeyStoreException kse)
			{
				return;
			}
			while (aliases.hasMoreElements ())
			{
				alias = aliases.nextElement ();
				try
				{
					if (keyStore.entryInstanceOf (alias, KeyStore.PrivateKeyEntry.class))
					{
						e = (KeyStore.PrivateKeyEntry) keyStore.getEntry (alias, new KeyStore.PasswordProtection (keyStorePassword));
						keyEntries.put (alias, e);
						Log.d ("KeyManagerImpl", "added key: " + alias);
					}
				}
				catch (KeyStoreException kse)
				{
					Log.d ("KeyManagerImpl", "KeyStoreException at prepareKeySet: " + (null == alias ? "null" : alias));
				}
				catch (UnrecoverableEntryException pre)
				{
					Log.d ("KeyManagerImpl", "UnrecoverableEntryException at prepareKeySet: " + (null == alias ? "null" : alias));
				}
				catch (NoSuchAlgorithmException nsae)
				{
					Log.d ("KeyManagerImpl", "NoSuchAlgorithmException at prepareKeySet: " + (null == alias ? "null" : alias));
				}
				catch (NullPointerException npe)
				{
					Log.d ("KeyManagerImpl", "NPE at prepareKeySet: " + (null == alias ? "null" : alias));
				}
				catch (java.lang.UnsupportedOperationException unsup)
				{
					Log.d ("KeyManagerImpl", "unsupported operation at prepareKeySet: " + (null == alias ? "null" : alias));
				}
			}
		}
	}

	/**
	 * Sets the shared context that getSitesDatabase needs, then searches the site list.
	 */
	public static int findAssertionsForHost (String hostname, android.content.Context ctx)
	{
		appContext = ctx;
		return findAssertionsForHost (hostname);
	}

	/**
	 * Each call starts a new thread that writes the map as it stands at write time. The method's
	 * lock covers only starting that thread, so the write happens after the method returns.
	 */
	private static synchronized void saveCache ()
	{
		Thread t = new Thread ()
		{
			@Override
			public void run()
			{
				try
				{
					File f = new File (appContext.getFilesDir().getPath() + File.separator + "PKCertChoiceMapCache");
					FileOutputStream fos = new FileOutputStream(f);
					ObjectOutputStream oos = new ObjectOutputStream(fos);

					oos.writeObject (choiceCache);

					oos.close();
					fos.close();
					Log.d ("KeyManagerImpl", "serialized cache");
				}
				catch (IOException | IllegalArgumentException ioe)
				{
					Log.e ("KeyManagerImpl", "serialization failed");
					ioe.printStackTrace ();
				}
			}
		};

		t.setName ("KeyManagerWriteCacheFile");
		t.start ();
	}

	/**
	 * Looks up the host name first. If there is no entry, it resolves the name and looks up the
	 * numeric address, since handshakeCompleted and forceCertChoiceForOwa also store choices under
	 * addresses. The caller blocks until resolution ends.
	 */
	public static String getCertSelectionFromHost (final String hostName)
	{
		String sPickedCertAlias = choiceCache.get (hostName);

		if (null == sPickedCertAlias)
		{
			//Resolve the host name to an IP address
			final Object lock = new Object();
			// A one-element array lets the worker thread hand back the resolved address.
			final String[] address = {null};
			try
			{
				synchronized (lock)
				{
				new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						synchronized (lock)
						{
							try
							{
								InetAddress ia = InetAddress.getByName(hostName);
								address[0] = ia.getHostAddress();
							}
							catch (UnknownHostException | NullPointerException e)
							{
								e.printStackTrace();
							}
							// This is reached after a success or a caught failure, so the waiting
							// caller is woken in both cases.
							lock.notify();
						}
					}
				}).start();

					// The worker is started while the lock is held, so it cannot notify before
					// this wait begins and releases the lock.
					lock.wait();
				}
			}
			catch (InterruptedException ie)
			{
				ie.printStackTrace();
			}

			// If resolution failed, address[0] is null and there is no address entry to look up.
			if (address[0] != null) {
				//Look up the choice cached for the resolved address
				sPickedCertAlias = choiceCache.get(address[0]);
			}
		}

		return sPickedCertAlias;
	}

	/**
	 * Builds the list once and keeps it in sitesDataBase. A failed asset listing returns null and
	 * is retried on the next call. Each name ending in json under SiteFiles is read as
	 * {"TreeArray":[{"title", "URLs":[{"certAssertions","name","URL","userAgent"}]}]}.
	 */
	public static ArrayList<AssertionItem> getSitesDatabase (Context ctx)
	{
		ArrayList<AssertionItem> retArray = sitesDataBase;

		if (retArray != null)
		{
			return retArray;
		}

		retArray = new ArrayList<> ();
		AssetManager mgr = ctx.getAssets ();
		String [] fileArray = null;
		try
		{
			fileArray = mgr.list("SiteFiles");
		}
		catch (IOException e1)
		{
			Log.d("KeyManagerImpl", "Failed to get Sites Database!");
			e1.printStackTrace();
			return null;
		}

		for (String file : fileArray)
		{
			Log.d ("KeyManagerImpl", "SiteFile: " + file);
			if (file.endsWith("json"))
			{
				try
				{
					InputStream is = mgr.open("SiteFiles/" + file);
					JSONObject json = MiscHelper.getJSONOBjectFromInputStream(is);
					is.close();

					if (json == null)
					{
						Log.d ("KeyManagerImpl","Failed to parse JSON file: " + file);
						continue;
					}

					JSONArray jTreeArray = null;
					try
					{
						jTreeArray = json.getJSONArray ("TreeArray");
					}
					catch (JSONException je)
					{
						Log.d("BookMarkDBHelper", String.format("JSON File, %s is in the wrong format...", file));
						continue; //let's continue anyways we are just skipping this file
					}

					for (int i = 0; i < jTreeArray.length(); i++)
					{
						JSONObject jObject = jTreeArray.getJSONObject(i);
					/*
					 * Get Category/Title
					 */
						jObject.getString("title");

					/*
					 * Get Bookmarks (URLs)
					 */
						JSONArray jURLSArray = jObject.getJSONArray("URLs");
						for (int ii = 0; ii < jURLSArray.length(); ii++)
						{
							JSONObject bmObj = jURLSArray.getJSONObject(ii);
							if (bmObj != null)
							{

								String assertions = bmObj.getString("certAssertions");
								String title = bmObj.getString("name");
								String url = bmObj.getString("URL");
								String userAgent = null; // If we don't have the userAgent value don't blow up
								try
								{
									userAgent = bmObj.getString("userAgent");
								}
								catch (JSONException je)
								{
								}

								if ((assertions != null) && (title != null) && (url != null))
								{
									AssertionItem ai = new AssertionItem(title, url, assertions, userAgent);
									// Only items whose fields parsed are kept. A JSON error later
									// in a file keeps the items already added from it.
									if (ai.valid)
									{
										retArray.add(ai);
									}
								}
							}
						}
					}

				}
				catch (IOException | JSONException | SQLiteException e)
				{
					Log.d("KeyManagerImpl", "Failed to add Assertion Item: " + file);
					e.printStackTrace();
				}
			}
		}
		// Save this to save time later
		sitesDataBase = retArray;
		return retArray;
	}

	/**
	 * Makes sure the cache was loaded with this context, then deletes the file and clears both
	 * choice maps and the revocation caches. Nothing is cleared if loading failed.
	 */
	public static synchronized void resetCache (Context ctx)
	{
		if (!cacheLoaded || appContext == null)
		{
			appContext = ctx;
			loadCache ();
		}
		if (cacheLoaded && appContext != null)
		{
			File f = new File (appContext.getFilesDir().getPath() + File.separator + "PKCertChoiceMapCache");
			if (f.exists ())
			{
				f.delete ();
			}

			if (null != choiceCache)
			{
				choiceCache.clear ();
			}

			if (null != pendingChoices)
			{
				pendingChoices.clear();
			}

			CRLCache.getInstance().clear();
			OCSPCache.getInstance().clear();
		}
	}

	/**
	 * Removing the decision first lets callers blocked in pkardChooseClientAlias go on. The chosen
	 * index is then set and the notify wakes askUserForChoice, which waits on the same object. An
	 * unknown or already removed id is ignored.
	 */
	public static void staticInteract (int decisionId, int choice)
	{
		PKCertDecision activeDecision = null;
		synchronized (pendingDecisions)
		{
			activeDecision = pendingDecisions.get (decisionId);
			pendingDecisions.remove (decisionId);
		}
		if (null == activeDecision)
		{
			Log.e ("KeyManagerImpl", "interactResult: aborting due to stale decision reference!");
			return;
		}

		synchronized (activeDecision)
		{
			activeDecision.chosenIndex = choice;
			activeDecision.notify();
		}
	}

	/**
	 * Either bind method must run before cache use, because loadCache builds its path from
	 * appContext.
	 */
	public void bindActivity (Activity anAct)
	{
		appContext = anAct;
		loadCache ();
	}

	public void bindContext (Context ctx)
	{
		appContext = ctx;
		loadCache ();
	}

	@Override
	public String chooseClientAlias (String[] types, Principal[] issuers, Socket socket)
	{
		// The socket must be an OpenSSLSocketImpl; its host name is the key for cached and pending
		// choices.
		String host = ((OpenSSLSocketImpl)socket).getHostname ();
		String retVal = pkardChooseClientAlias (types, issuers, host);
		Log.d ("KeyManagerImpl", "Returning " + (null == retVal ? "null" : retVal) + " from chooseClientAlias");

		return retVal;
	}

	@Override
	public String chooseEngineClientAlias (String[] types, Principal[] issuers, SSLEngine engine)
	{
		// Engines supply no host name, so no choice kept for a host applies and the user is asked
		// among all keys.
		String retVal = pkardChooseClientAlias (types, issuers, null);
		Log.d ("KeyManagerImpl", "Returning " + (null == retVal ? "null" : retVal) + " from chooseEngineClientAlias");

		return retVal;
	}

	/**
	 * Returns the first match in Hashtable enumeration order, which is not defined, or null when
	 * nothing matches.
	 */
	@Override
	public String chooseEngineServerAlias (String keyType, Principal[] issuers, SSLEngine engine)
	{
		String[] matching = getMatchingAliases(new String[]{keyType}, issuers);
		return (matching == null) ? null : matching [0];
	}

	@Override
	public String chooseServerAlias (String keyType, Principal[] issuers, Socket socket)
	{
		String[] matching = getMatchingAliases(new String[]{keyType}, issuers);
		return (matching == null) ? null : matching [0];
	}

	/**
	 * Stores lastChoice under both the URL's host and its resolved address. It does nothing when
	 * there was no last choice or the URL is bad. Resolution runs on the calling thread.
	 */
	public void forceCertChoiceForOwa (String in_sAddress)
	{
		if (null == pendingChoices) {
			return;
		}
		if (null == in_sAddress)
		{
			return;
		}
		String retVal = lastChoice;
		if (null == retVal)
		{
			return;
		}

		URL url = null;
		try
		{
			url = new URL(in_sAddress);
		}
		catch (MalformedURLException mue)
		{
			mue.printStackTrace ();
			return;
		}

		String host = url.getHost ();

		InetAddress addy = null;
		try {
			addy = InetAddress.getByName(host);
			if (null != addy) {
				setCachedChoice(addy.getHostAddress(), retVal);
			}
		} catch (UnknownHostException une) {
			Log.e ("KeyManagerImpl", "unable to set cert choice for OWA");
		}
		// The host name entry is stored even when resolution failed.
		setCachedChoice (host, retVal);
		saveCache ();
	}

	/**
	 * Returns the chain as X509Certificate[] only when its first element is an X509Certificate.
	 * Otherwise, or for an unknown alias, it returns null. Every element is cast.
	 */
	@Override
	public X509Certificate[] getCertificateChain (String alias)
	{
		X509Certificate[] x509Certs = null;

		if (alias == null)
		{
			return null;
		}

		synchronized(keyEntries)
		{
			if (keyEntries.containsKey (alias))
			{
				Certificate[] certs = keyEntries.get (alias).getCertificateChain ();
				if (certs[0] instanceof X509Certificate)
				{
					x509Certs = new X509Certificate[certs.length];
					for (int i = 0; i < certs.length; i++)
					{
						x509Certs[i] = (X509Certificate)certs[i];
					}
				}
			}
		}

		return x509Certs;
	}


	/**
	 * Runs the full choice flow without a host, so this may prompt the user. The result is always
	 * a one-element array.
	 */
	@Override
	public String[] getClientAliases (String keyType, Principal[] issuers)
	{
		String retVal = pkardChooseClientAlias (new String[]{keyType}, issuers, null);
		Log.d ("KeyManagerImpl", "Returning " + (null == retVal ? "null" : retVal) + " from chooseClientAliases");

		return new String [] {retVal};
	}


	@Override
	public PrivateKey getPrivateKey (String alias)
	{
		PrivateKey retKey = null;

		if (alias == null)
		{
			return null;
		}

		synchronized(keyEntries)
		{
			if (keyEntries.containsKey (alias))
			{
				retKey = keyEntries.get (alias).getPrivateKey ();
			}
		}

		return retKey;
	}


	@Override
	public String[] getServerAliases(String keyType, Principal[] issuers)
	{
		return getMatchingAliases(new String[]{keyType}, issuers);
	}


	/**
	 * Promotes the pending choice for this connection to the persisted cache under both its name
	 * and its address. The name key is tried before the address key. A session that is invalid or
	 * not connected drops the pending entry for the host. A missing socket, address or session
	 * ends in the NullPointerException catch.
	 */
	@Override
	public void handshakeCompleted (HandshakeCompletedEvent event)
	{
		String host = null;
		try
		{
			InetAddress addy = event.getSocket().getInetAddress();
			host = addy.getHostName ();
			String hostAddy = addy.getHostAddress ();

			Log.d("KeyManagerImpl", "handshake completed for " + host);
			if ((event.getSession ().isValid ()) && (event.getSocket ().isConnected ()))
			{
				String choice = pendingChoices.get (host);
				if (null == choice)
				{
					choice = pendingChoices.get (hostAddy);
				}
				if (null != choice)
				{
					setCachedChoice (host, choice);
					// When there is no name to report, getHostName gives back the address, and the
					// choice is then stored only once.
					if (!hostAddy.equals (host)) {
						setCachedChoice (hostAddy, choice);
					}
					Log.d ("KeyManagerImpl", "cached choice for " + host + "/" + hostAddy + " :: " + choice);
				}
			}
			else
			{
				pendingChoices.remove (host);
			}
		}
		catch (NullPointerException npe)
		{
			Log.d ("KeyManagerImpl", "handshake complete event: no pending choice, ignore");
		}
	}

	@Override
	public void interactResult (int decisionId, int selectedIndex)
	{
		KeyManagerImpl.staticInteract (decisionId, selectedIndex);
	}

	/**
	 * Tries, in order, the host callback, the cached choice, the pending choice, and the user
	 * prompt. An empty string is returned when ensureTokenAvailable reports that the alias's token
	 * was asked to become available. Any other result is recorded as a pending choice for the host
	 * and as lastChoice.
	 */
	public String pkardChooseClientAlias (String[] keyType, Principal[] issuers, String hostName)
	{
		String retVal = null;
		ArrayList<String> aliases = null;
		CertChoiceValue ccValue = null;
		int choice = -1;
		int authorizeResult = -1;
		
		Log.d ("KeyManagerImpl", "chooseClientAlias: getting choice for: " + (null == hostName ? "null" : "Not/Known"));
		if (null != certChoiceCallback)
		{
			ccValue = new CertChoiceValue ();
			// Case 0 uses the callback's choice. Case 1 and any other value fall through to the
			// normal lookup below.
			authorizeResult = certChoiceCallback.clientCertificateRequestedForHost (hostName, ccValue);
			switch (authorizeResult)
			{
				case 0: // authorized
				{
					String choiceString = ccValue.getChoice ();
					// With a "|"-separated list, the first entry present in keyEntries wins. For
					// example, "A|B" with only B loaded gives "B". If none is present, the whole
					// string is kept.
					if (choiceString.contains ("|"))
					{
						// try to find the alias in the key entries
						String[] choices = choiceString.split ("\\|");
						for (String s : choices)
						{
							synchronized(keyEntries)
							{
								if (keyEntries.containsKey (s))
								{
									choiceString = s;
									break;
								}
							}
						}
					}
					// makes sure identity is available
					if (ensureTokenAvailable (choiceString))
					{
						// The token was asked to become available, so an empty string is returned
						// instead of the alias.
						return "";
					}					
					else
					{
						synchronized(keyEntries)
						{
							if (keyEntries.containsKey (choiceString)) {
								return choiceString;
							}
						}
					}
					// The callback's alias is not loaded, so the lookup continues with the cache
					// and the prompt.
					break;
				}
			case 1: // not authorized
				{
                    break;
				}
			default:
			{
				Log.d ("KeyManagerImpl", "authorization from choice callback - unexpected value: " + authorizeResult);
			}
			}
		}

		/*
			To keep from creating oodles of prompts, we are going to block here until
			any pending cert dialogs are finished.
		 */
		synchronized (pendingDecisions)
		{
			// Any pending decision holds the caller here, polling every 250 ms, so that only one
			// prompt shows at a time. The pendingDecisions lock is let go while waiting, so the
			// user's answer (staticInteract) can take it.
			while (pendingDecisions.size () > 0)
			{
				try
				{
					pendingDecisions.wait (250);
				}
				catch (InterruptedException e)
				{
					Log.d ("KeyManagerImpl", "Interrupted waiting for open cert decision", e);
				}
			}
		}

		// Cleared first so that if no choice is made, lastChoice ends up holding whatever this
		// call returns.
		lastChoice = null;

		try
		{
			if ((null != choiceCache) && (null != hostName))
			{
				// This may block on DNS resolution when the host name itself is not cached.
				retVal = getCertSelectionFromHost(hostName);

				if ((null != retVal) && (retVal.length() > 0))
				{
					Log.d("KeyManagerImpl", "choice from cache: " + retVal);
					// make sure key is present (ID could have been removed)
					if (ensureTokenAvailable (retVal))
					{
						return "";
					}					
					else
					{
						synchronized(keyEntries)
						{
							if (keyEntries.containsKey (retVal))
							{
								return retVal;								
							}
						}
					}
				}
			}

			if ((null != pendingChoices) && (null != hostName))
			{
				// Pending choices are checked only after the persisted cache misses or names a key
				// that is not loaded.
				retVal = pendingChoices.get (hostName);
				if ((null != retVal) && (retVal.length() > 0))
				{
					Log.d("KeyManagerImpl", "choice from pending selection: " + retVal);
					// make sure key is present (ID could have been removed)
					if (ensureTokenAvailable (retVal))
					{
						return "";
					}					
					else
					{
						synchronized(keyEntries)
						{
							if (keyEntries.containsKey (retVal))
							{
								return retVal;
							}
						}
					}
				}
			}
			{
				Set<String> keys = null;
				synchronized (keyEntries)
				{
					// This is a live view of the table. Collections.list copies it while the lock
					// is held, so the sorting and the prompt work on a stable snapshot.
					keys = keyEntries.keySet();

					if ((keys == null) || (keys.isEmpty()))
					{
						Log.w("KeyManagerImpl", "key hash has no entries!!");
					} else
					{
						/*
							Rather than just taking the contents of the key entries, filter them down based on
							allowed key certificate assertions that are allowed for the URL.
						 */
						aliases = sortAliases (filterByHostAssertions (Collections.list(Collections.enumeration(keys)), hostName));
					}
				}

				if ((aliases != null) && (aliases.size() > 0))
				{
					Log.d("KeyManagerImpl", "getting choice from " + aliases.size() + " available options");
					// The index returned points into the sorted list. A value of -1 means the
					// prompt timed out, could not start, or no choice was made.
					choice = askUserForChoice (aliases.toArray (new String [aliases.size ()]), hostName);
					if (choice < 0)
					{
						Log.d("KeyManagerImpl", "no choice made");
					}
					else
					{
						retVal = aliases.get(choice);
						Log.d("KeyManagerImpl", "chose: " + retVal);
					}
				}
				else
				{
					Log.e ("KeyManagerImpl", "no keys to choose from");
				}
			}
		}
		catch (Exception e)
		{
			// Any failure in the lookup or prompt is logged, and the method continues with retVal
			// as it was last set.
			Log.e ("KeyManagerImpl", "unable to get cert choice", e);
		}

		if (ensureTokenAvailable (retVal))
		{
			retVal = "";
		}

		// Even an empty string is recorded as pending. Because the empty value fails the length
		// check, it is not reused as a choice.
		if ((retVal != null) && (hostName != null))
		{
			setPendingChoice (hostName, retVal);
		}

		Log.d ("KeyManagerImpl", "returning certificate choice " + retVal + ", from index " + choice);
		
		lastChoice = retVal;
		return retVal;
	}

	/**
	 * This does nothing until the cache has been loaded.
	 */
	public void removeCertificateChoiceForHost (final String hostName)
	{
		if (cacheLoaded)
		{
			removeCachedChoice (hostName);
		}
	}

	public void setCertChoiceCallback (PKCertChoice certChoiceCallback)
	{
		this.certChoiceCallback = certChoiceCallback;
	}

	/**
	 * The cache is loaded first. A load after the entry was added would replace the map and lose
	 * it.
	 */
	public void setCertificateChoiceForHost (final String hostName, final String certChoice)
	{
		loadCache();
		setCachedChoice(hostName, certChoice);
		saveCache();
	}

	/**
	 * A key type may carry a signature suffix after "_". For example, "EC_RSA" needs a key
	 * algorithm of exactly "EC" and an upper-cased signature name containing "RSA". With issuers
	 * given, an alias is added once for each chain certificate whose issuer is listed, so it can
	 * appear more than once.
	 */
	private String[] getMatchingAliases (String[] keyTypes, Principal[] issuers)
	{
		if ((keyTypes == null) || (keyTypes.length == 0))
		{
			return null;
		}

		List<Principal> issuersAsList = (issuers == null) ? null : Arrays.asList (issuers);

		ArrayList<String> matchingAliases = new ArrayList<String>();

		synchronized(keyEntries)
		{
			String sigAlgoUpcase = null;
			for (Enumeration<String> aliases = keyEntries.keys (); aliases.hasMoreElements(); /* nothing */)
			{
				String alias = aliases.nextElement ();
				Certificate[] chain = keyEntries.get(alias).getCertificateChain ();

				Certificate cert = chain[0];
				// This is compared exactly as getAlgorithm returns it, with no change of case.
				String algoUpcase = cert.getPublicKey ().getAlgorithm ();
				sigAlgoUpcase = null;
				if (cert instanceof X509Certificate)
				{
					sigAlgoUpcase = ((X509Certificate) cert).getSigAlgName().toUpperCase(Locale.US);
				}

				for (String keyType : keyTypes)
				{
					if (keyType == null)
					{
						continue;
					}

					String sigType = null;
					int sigTypeOff = keyType.indexOf ('_');
					if (sigTypeOff != -1)
					{
						sigType = keyType.substring (sigTypeOff + 1);
						// Reassigning the loop variable affects only this pass over keyTypes.
						keyType = keyType.substring (0, sigTypeOff);
					}

					if (algoUpcase.equals (keyType)
						&& ((sigType == null) || (sigAlgoUpcase == null) || sigAlgoUpcase.contains (sigType)))
					{
						if ((issuers == null) || (issuers.length == 0))
						{
							matchingAliases.add (alias);
						}
						else
						{
							for (Certificate c : chain)
							{
								if (c instanceof X509Certificate)
								{
									if (issuersAsList.contains (((X509Certificate)c).getIssuerX500Principal ()))
									{
										matchingAliases.add (alias);
									}
								}
							}
						}
					}
				}
			}
		}

		if (!matchingAliases.isEmpty ())
		{
			return matchingAliases.toArray (new String[matchingAliases.size ()]);
		}
		else
		{
			// No match gives null, not an empty array.
			return null;
		}
	}

	/*
		Build a callback task that runs in the future to remove the pending choice.
	 */
	private static synchronized void setPendingChoice (final String host, final String alias)
	{
		// The delayed task removes whatever entry the host has 20 seconds later, so
		// handshakeCompleted must run within that time to make the choice persist.
		if ((pendingChoices != null) && (host != null))
		{
			pendingChoices.put(host, alias);
		}

		Runnable removePending = new Runnable()
		{
			public void run()
			{
				if ((pendingChoices != null) && (host != null))
				{
					pendingChoices.remove(host);
					Log.d("KeyManagerImpl", "removed pending selection for " + host);
				}
			}
		};
		android.os.Handler removePendingAction = new android.os.Handler(Looper.getMainLooper());
		removePendingAction.postDelayed(removePending, 20000);  //20 seconds
	}

	/**
	 * Returns the id for the decision. The id is later placed in the activity intent and passed
	 * back to staticInteract.
	 */
	private int registerDecision (PKCertDecision keyMgrChoice)
	{
		int registeredId;
		synchronized (pendingDecisions)
		{
			registeredId = decisionCounter;
			pendingDecisions.put (decisionCounter, keyMgrChoice);
			decisionCounter++;
		}

		return registeredId;
	}

	private ArrayList<String> filterByHostAssertions (ArrayList<String> aliases, String hostName)
	{
		ArrayList<String> ids = getIdentitiesForHost (aliases, hostName);
		if (ids == null)
		{
			return aliases;
		}
		return ids;
	}

	/**
	 * Returns the assertion value of the first site entry whose URL host matches, ignoring case,
	 * or -1 when no entry matches.
	 */
	public static int findAssertionsForHost (String hostname)
	{
		ArrayList<AssertionItem> items = getSitesDatabase (appContext);

		for (AssertionItem item : items)
		{
			if (item.host.equalsIgnoreCase (hostname))
			{
				return item.assertValues;
			}
		}

		return (-1);
	}

	/**
	 * Returns null when the host is not in the site list or the SDK reports no identity with those
	 * assertions. Otherwise it returns the SDK's identities and sets assertionMatched.
	 */
	private ArrayList<String> getIdentitiesForHost (ArrayList<String> aliases, String hostName)
	{
		assertionMatched = false;
		// Get the sdk
		PKardSDK sdk = PKardSDK.getCurrentInstance ();
		int nAssertions = findAssertionsForHost (hostName);
		if (nAssertions < 0)
		{
			return null;
		}

		// Ok got the assertions from database check matching alias
		String [] matchingAliases = sdk.getIdentitiesWithAssertion (nAssertions, 0);
		if (0 == matchingAliases.length)
		{
			return null;
		}

		// We found a matching assertion lets filter the list
		assertionMatched = true;
		ArrayList<String> filteredAliases = new ArrayList<> ();
		filteredAliases.addAll(Arrays.asList(matchingAliases));
		return (filteredAliases);
	}

	private int askUserForChoice(final String[] aliases, final String hostName)
	{
		// A single identity that matched the site's assertions is picked with no prompt.
		if (assertionMatched && (aliases.length == 1))
		{
			return 0;
		}

		// The shared decision is reset so that a timeout returns -1.
		choice.chosenIndex = -1;

		final int decisionId = registerDecision(choice);

		mainHandler.post
			(
				new Runnable()
				{
					@Override
					public void run()
					{
						// Without a context no activity can start, so the waiter is woken at once
						// and returns -1.
						if (appContext != null)
						{
							/* run our activity */
							final Intent certIntent = new Intent(appContext, PKCertDecisionActivity.class);
							certIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // appContext is not an activity
							// The id in the data URI keeps each decision's intent distinct from
							// the others.
							certIntent.setData (Uri.parse (KeyManagerImpl.class.getName() + "/" + decisionId));
							certIntent.putExtra (DECISION_INTENT_ID, decisionId);
							certIntent.putExtra (DECISION_INTENT_HOST, hostName);
							certIntent.putExtra (DECISION_INTENT_CERT, aliases);

							try
							{
								// Registered as the static result callback so that interactResult
								// reaches this manager.
								PKCertDecisionActivity.setResultCallback (KeyManagerImpl.this);
								appContext.startActivity(certIntent);
							}
							catch (Exception e)
							{
								e.printStackTrace();
								Log.e ("KeyManagerImpl", "failed to start cert-selection activity");
							}
						}
						else
						{
							synchronized (choice)
							{
								choice.notify();
							}
						}
					}
				}
			);

		try
		{
			synchronized (choice)
			{
				// Returns on the notify from staticInteract or after 20000 ms. The decision is
				// then removed and any open decision activity is closed.
				choice.wait(20000);
				pendingDecisions.remove (decisionId);
				if (null != certDecisionActivity)
				{
					certDecisionActivity.killActivity ();
				}
			}
		}
		catch (InterruptedException ie)
		{
			Log.d("KeyManagerImpl", "interrupted waiting for user selection");
			choice.chosenIndex = -1;
		}
		Log.d ("KeyManagerImpl", "returning chosen index: " + choice.chosenIndex);
		return choice.chosenIndex;
	}

	/**
	 * The alias must not be null, because ConcurrentHashMap rejects null values. Caching an entry
	 * also drops the host's pending entry and rewrites the file.
	 */
	private static synchronized void setCachedChoice (String host, String alias)
	{
		if ((host != null) && (choiceCache != null))
		{
			choiceCache.put (host, alias);
			if (pendingChoices != null)
			{
				pendingChoices.remove (host);
			}
			Log.d("KeyManagerImpl", "wrote cache");
			saveCache();
		}
	}

	/**
	 * Removes the host from both maps and rewrites the file.
	 */
	private static synchronized void removeCachedChoice (String host)
	{
		if (host != null)
		{
			if (choiceCache != null)
			{
				choiceCache.remove (host);
				Log.d("KeyManagerImpl", "removed cache entry for " + host);
				saveCache ();
			}
			if (pendingChoices != null)
			{
				pendingChoices.remove (host);
			}
		}
	}


	/*
		This sorts so that cert choice will be presented in order that we think is good.
		The basic premise is that we get the aliases, and the alias list.
		We then return "Identity," "Signing," those are items that the system expects. We also look
		for ET keys that may be used more often, such as PIV auth keys, and allow those next.
		Any other unknown aliases are then added on to the end of the selection.
	 */
	private ArrayList<String> sortAliases (ArrayList<String> aliasList)
	{
		// For example, ["Other", "Email Signing", "Identity"] becomes ["Identity", "Email
		// Signing", "Other"].
		if ((aliasList == null) || (aliasList.size () == 0))
		{
			return aliasList;
		}

		ArrayList<String> orderedAliases = new ArrayList<>();
		for (String preferredAlias : preferredAliases)
		{
			if (aliasList.contains(preferredAlias))
			{
				orderedAliases.add (preferredAlias);
			}
			//See if the preferred alias has an assigned ID Name
			else if (preferredAlias.startsWith ("ET-"))
			{
				// For an "ET-" name, a match is looked for among the decoded names, and then the
				// first raw alias starting with that name is added.
				ArrayList<String> decodedAliases = MiscHelper.getDecodedAliasFromAliasArray(aliasList);
				if (decodedAliases.contains(preferredAlias))
				{
					for (String aliasName : aliasList)
					{
						if (aliasName.startsWith (preferredAlias))
						{
							orderedAliases.add (aliasName);
							break;
						}
					}
				}
			}
		}

		//Add on the remainder of the list
		for (String aliasName : aliasList)
		{
			if ((orderedAliases.contains(aliasName)) == false)
			{
				// An alias is also skipped when its decoded name is already in the ordered list.
				String decodedAliasName = MiscHelper.getDecodedAliasFromAlias(aliasName);

				if (orderedAliases.contains(decodedAliasName) == false)
				{
					orderedAliases.add(aliasName);
				}
			}
		}

		return orderedAliases;
	}

	/**
	 * Returns true only when the alias names a token and the SDK accepts the request to make that
	 * token available. It then waits up to 5000 ms on this object's monitor before returning. Null
	 * or empty aliases give false.
	 */
	private boolean ensureTokenAvailable (String in_sAlias)
	{
		if ((in_sAlias == null) || in_sAlias.length () == 0)
		{
			return  false;
		}
		
		String tokenName = MiscHelper.getTokenNameFromAlias (in_sAlias);
		if (null != tokenName)
		{
			final PKardSDK theSDK = PKardSDK.getCurrentInstance ();
			if (theSDK != null)
			{
				if (theSDK.makeTokenAvailable (tokenName))
				{
					synchronized (this)
					{
						try
						{
							wait (5000);
							Log.d ("KeyManagerImpl", "done waiting...");
						}
						catch (InterruptedException e)
						{
							e.printStackTrace();
						}
					}
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * One site from the bundled list. It is marked invalid when a field is null or empty, the URL
	 * is malformed, or the assertion value is not an integer. For example, "3" gives an
	 * assertValues of 3.
	 */
	public static class AssertionItem
	{
		public String host = null;
		public String title = null;
		public int assertValues = 0;
		boolean valid = true;
		public String userAgent = null;

		public AssertionItem (String newTitle, String url, String assertVals, String newUserAgent)
		{
			URL tUrl = null;

			if ((newTitle == null) || (url == null) || (assertVals == null))
			{
				valid = false;
				return;
			}

			if ((newTitle.length() == 0) || (url.length() == 0) || (assertVals.length() == 0))
			{
				valid = false;
				return;
			}

			title = newTitle;
			try
			{
				tUrl = new URL (url);
				// Only the URL's host is kept, so findAssertionsForHost matches on host alone and
				// ignores scheme, port and path.
				host = tUrl.getHost ();
			}
			catch (MalformedURLException mue)
			{
				mue.printStackTrace ();
				valid = false;
				return;
			}
			try
			{
				assertValues = Integer.parseInt (assertVals);
			}
			catch (NumberFormatException nfe)
			{
				nfe.printStackTrace ();
				valid = false;
			}
			userAgent = newUserAgent;
		}
	}
}
