/*
 * Keeps several maps of X.509 certificates, keyed by issuer name and serial number, and uses them
 * to answer trust questions about certificate chains. init must run first. It fills the
 * trusted-root, trusted-certificate and untrusted-root maps from bundled raw resources, merges in
 * certificates from the deployment policy, hands native handles of all three sets to NativeCrypto,
 * and marks the store initialized. A second, permissive set of trusted, untrusted and blacklisted
 * certificates lives in PEM files under an app-private directory. loadPermissiveTrustStores reads
 * that set, and storePermissiveTrustStores, addToBlackList and secureReset change the maps and
 * files. buildKeyStore merges the trusted maps into a fresh KeyStore, while checkTrust,
 * isBlacklisted and shouldDoRevocationChecking test chains against the maps directly.
 */
package com.fendabex.pkard.sdk;

import android.content.Context;
import android.util.Base64;

import com.fendabex.pkard.conscrypt.NativeCrypto;
import com.fendabex.pkard.conscrypt.OpenSSLX509Certificate;
import com.fendabex.pkard.conscrypt.PKTrustStoreException;
import com.fendabex.pkard.sdk.deployment.PKPolicy;
import com.fendabex.pkard.util.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PKTrustStore {
    private static final String logTag = "PKTrustStore";
    /**
     * Directory and file names for the permissive stores; each file sits directly under
     * trustAnchorsDir and holds concatenated PEM blocks.
     */
    private static String trustAnchorsDirName = "TrustAnchors";
    private static String trustedCertsFileName = "trustedCerts.pem";
    private static String untrustedCasFileName = "untrustedCAs.pem";
    private static String blacklistFileName = "blacklistCerts.pem";
    private Context context;
    private final String trustAnchorsDir;
    /**
     * Set only by init; buildKeyStore and secureReset do nothing useful while it is false.
     */
    private boolean initialized = false;
    /**
     * When true, storePermissiveTrustStores and addToBlackList rewrite the permissive trusted and
     * untrusted files at once; flushPermissiveStore does the same write on demand.
     */
    private boolean saveOnChange = true;
    /**
     * Built-in sets, replaced by init with resource contents plus policy entries; because keys
     * come from certificateKey, a certificate with the same issuer and serial replaces an earlier
     * one.
     */
    HashMap<String, X509Certificate> trustedCertificates = new HashMap<>();
    HashMap<String, X509Certificate> trustedRoots = new HashMap<>();
    HashMap<String, X509Certificate> untrustedRoots = new HashMap<>();
    /**
     * The permissive sets stay null until loadPermissiveTrustStores runs, and
     * storePermissiveTrustStores and addToBlackList return early while they are null.
     */
    HashMap<String, X509Certificate> permissiveTrusted = null;
    HashMap<String, X509Certificate> permissiveUntrusted = null;
    HashMap<String, X509Certificate> blacklist = null;
    /**
     * Last result of buildKeyStore; null before the first build or after a failed one.
     */
    private KeyStore keyStore;

    public PKTrustStore(Context context) {
        this.context = context;
        // getDir returns an app-private directory, creating it if needed; only its path string is
        // kept.
        this.trustAnchorsDir = this.context.getDir(trustAnchorsDirName, Context.MODE_PRIVATE).toString();
    }

    /**
     * Loads certs provided by the policy
     */
    private void loadPolicyCertificates() {
        // Each policy array holds Base64 DER certificates, which are merged into the maps init has
        // already filled, replacing entries with the same key.
        final JSONObject policy = PKPolicy.PKPolicyManagementLoad(context, null, false);
        CertificateFactory certFactory;
        if (policy == null) {
            // no policy, no certs
            return;
        }
        try {
            certFactory = CertificateFactory.getInstance("X.509");
        } catch (CertificateException ex) {
            Log.d(logTag, ex.getLocalizedMessage());
            return;
        }

        // Trusted Roots
        try {
            // Each array has its own try block, so a missing key or a bad entry ends only that
            // array and keeps the entries added before it.
            JSONArray troots = policy.getJSONArray("trusted_roots");
            for (int i = 0; i < troots.length(); i++) {
                String tr = troots.getString(i);
                byte[] rootCert = Base64.decode(tr.getBytes(), 0, tr.length(), Base64.DEFAULT);
                final InputStream is = new ByteArrayInputStream(rootCert);
                X509Certificate x509Root = (X509Certificate) certFactory.generateCertificate(is);
                is.close();
                trustedRoots.put(certificateKey(x509Root), x509Root);
            }
        } catch (JSONException | CertificateException | IOException ex) {
            Log.d(logTag, ex.getLocalizedMessage());
        }

        // Untrusted Roots
        try {
            JSONArray troots = policy.getJSONArray("untrusted_roots");
            for (int i = 0; i < troots.length(); i++) {
                String tr = troots.getString(i);
                byte[] rootCert = Base64.decode(tr.getBytes(), 0, tr.length(), Base64.DEFAULT);
                final InputStream is = new ByteArrayInputStream(rootCert);
                X509Certificate x509Root = (X509Certificate) certFactory.generateCertificate(is);
                is.close();
                untrustedRoots.put(certificateKey(x509Root), x509Root);
            }
        } catch (JSONException | CertificateException | IOException ex) {
            Log.d(logTag, ex.getLocalizedMessage());
        }

        // Trusted Certificates
        try {
            JSONArray troots = policy.getJSONArray("trusted_certificates");
            for (int i = 0; i < troots.length(); i++) {
                String tr = troots.getString(i);
                byte[] rootCert = Base64.decode(tr.getBytes(), 0, tr.length(), Base64.DEFAULT);
                final InputStream is = new ByteArrayInputStream(rootCert);
                X509Certificate x509Root = (X509Certificate) certFactory.generateCertificate(is);
                is.close();
                if (trustedCertificates == null)
                    trustedCertificates = new HashMap<>();
                trustedCertificates.put(certificateKey(x509Root), x509Root);
            }
        } catch (JSONException | CertificateException | IOException ex) {
            Log.d(logTag, ex.getLocalizedMessage());
        }
    }


    /**
     * Returns true if the chain's root is an untrusted or permissive untrusted root.
     */
    private boolean isUntrustedChain(List<X509Certificate> chain) {
        // The last element is taken as the root, so an empty list throws; containsValue relies on
        // Certificate.equals, which compares encoded forms.
        X509Certificate aRoot = chain.get(chain.size() - 1);
        if (untrustedRoots == null || !untrustedRoots.containsValue(aRoot)) {
            if (permissiveUntrusted == null || !permissiveUntrusted.containsValue(aRoot)) {
                return false;
            }
        }
        return true;
    }


    /**
     * Needs the blacklist loaded by loadPermissiveTrustStores. The blacklist file is written after
     * the permissive files, whatever saveOnChange says.
     */
    public void addToBlackList(X509Certificate[] certificates) {
        if (certificates == null || certificates.length < 1 || blacklist == null)
            return;

        // orderChain never moves index 0, so the certificate blacklisted is always the caller's
        // first element.
        X509Certificate[] orderedCertsInChain = orderChain(certificates, true);
        try {
            String key = certificateKey(orderedCertsInChain[0]);
            blacklist.put(key, orderedCertsInChain[0]);
            if (saveOnChange)
                savePermissiveStores();
        } catch (NullPointerException e) {
            Log.e(logTag, "storeCert(" + certificates + ")", e);
            return;
        }

        final String blackListFile = trustAnchorsDir + File.separator + blacklistFileName;
        writePemFile(blacklist, blackListFile);
    }

    /**
     * Builds a new in-memory store on each call, because load(null) creates an empty store of the
     * default type. Trusted roots, trusted certificates and permissive trusted entries are added
     * in that order, so a later map's entry replaces an earlier one with the same alias. The
     * result is also kept for getCurrentKeyStore, and any failure leaves null in both.
     */
    public synchronized KeyStore buildKeyStore() {
        if (!initialized) {
            Log.e(logTag, "no key store, this trust store has not been initialized yet");
            return null;
        }

        keyStore = null;
        try {
            keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            keyStore.load(null);
            addCertsToKeyStore(keyStore, trustedRoots);
            addCertsToKeyStore(keyStore, trustedCertificates);
            if (permissiveTrusted != null)
                addCertsToKeyStore(keyStore, permissiveTrusted);
        } catch (KeyStoreException | CertificateException | NoSuchAlgorithmException | IOException e) {
            Log.e(logTag, "failed to add certs to trust store", e);
            keyStore = null;
        }
        return keyStore;
    }


    /**
     * Expects a non-empty chain with the root last. Rejection looks only at untrustedRoots. After
     * that, at least one member must be in trustedCertificates or permissiveTrusted, so a chain
     * matched only by a trusted root still fails.
     */
    public void checkTrust(List<X509Certificate> chain) throws PKTrustStoreException {

        // chains anchored at an explicitly untrusted root are rejected
        X509Certificate chainRoot = chain.get(chain.size() - 1);
        if (untrustedRoots != null && untrustedRoots.containsValue(chainRoot)) {
            throw new PKTrustStoreException("Root Certificate is Untrusted!");
        }

        if (!containsTrustedCertificate(chain)) {
            throw new PKTrustStoreException("Leaf or Intermediate Certificate is Untrusted!");
        }

    }

    /**
     * Writes only the permissive trusted and untrusted maps; the blacklist file is written by
     * addToBlackList.
     */
    public void flushPermissiveStore() {
        savePermissiveStores();
    }

    public KeyStore getCurrentKeyStore() {
        return keyStore;
    }

    /**
     * Each raw bucket falls back to an empty map when its resource yields nothing, so the array
     * sizes below are always defined.
     */
    public boolean init() {
        trustedRoots = loadRawBucket(R.raw.trusted_cas);
        if (trustedRoots == null) {
            Log.d(logTag, "unable to load trusted_cas");
            trustedRoots = new HashMap<>();
        }

        trustedCertificates = loadRawBucket(R.raw.trusted_certs);
        if (trustedCertificates == null) {
            Log.d(logTag, "unable to load trusted_certs");
            trustedCertificates = new HashMap<>();
        }

        untrustedRoots = loadRawBucket(R.raw.untrusted_cas);
        if (untrustedRoots == null) {
            Log.d(logTag, "unable to load untrusted_cas");
            untrustedRoots = new HashMap<>();
        }

        // Policy certificates are merged before the native arrays are sized, so they also reach
        // NativeCrypto.
        loadPolicyCertificates();

        // build the chain builder trust sets
        OpenSSLX509Certificate[] nativeRoots = new OpenSSLX509Certificate[trustedRoots.size()];
        long[] nativePtrRoots = new long[trustedRoots.size()];
        OpenSSLX509Certificate[] nativeCerts = new OpenSSLX509Certificate[trustedCertificates.size()];
        long[] nativePtrCerts = new long[trustedCertificates.size()];
        OpenSSLX509Certificate[] nativeUntrusted = new OpenSSLX509Certificate[untrustedRoots.size()];
        long[] nativePtrUntrusted = new long[untrustedRoots.size()];

        // A certificate whose conversion throws is skipped without advancing j. The next one
        // reuses its slot, and the unused tail of the pointer array keeps its default 0.
        int j = 0;
        for (X509Certificate c: trustedRoots.values()) {
            try {
                nativeRoots[j] = OpenSSLX509Certificate.fromCertificate(c);
                nativePtrRoots[j] = nativeRoots[j].getContext();
                j++;
            } catch (CertificateEncodingException cee) {
            }
        }

        j = 0;
        for (X509Certificate c: trustedCertificates.values()) {
            try {
                nativeCerts[j] = OpenSSLX509Certificate.fromCertificate(c);
                nativePtrCerts[j] = nativeCerts[j].getContext();
                j++;
            } catch (CertificateEncodingException cee) {
            }
        }

        j = 0;
        for (X509Certificate c: untrustedRoots.values()) {
            try {
                nativeUntrusted[j] = OpenSSLX509Certificate.fromCertificate(c);
                nativePtrUntrusted[j] = nativeUntrusted[j].getContext();
                j++;
            } catch (CertificateEncodingException cee) {
            }
        }

        // The handles go in the order trusted roots, trusted certificates, untrusted roots.
        NativeCrypto.ConfigureCertificateChains(nativePtrRoots, nativePtrCerts, nativePtrUntrusted);

        // The flag is set under the same instance lock that buildKeyStore and secureReset hold,
        // and init returns true whenever it gets this far.
        synchronized (this) {
            this.initialized = true;
        }
        return this.initialized;
    }

    /**
     * Only the caller's first certificate is checked, since orderChain leaves index 0 in place,
     * though it does reorder the rest of the caller's array. Needs the blacklist loaded first.
     */
    public boolean isBlacklisted(X509Certificate[] certificates) {
        X509Certificate[] tree = orderChain(certificates, true);
        return blacklist.containsValue(tree[0]);
    }

    /**
     * Clearing before replacing also empties any map object still referenced elsewhere.
     * loadPemBucket always returns a map, so afterwards all three permissive maps are non-null,
     * and any missing files have been created empty.
     */
    public void loadPermissiveTrustStores() {
        // TRUST MANAGER : Reload The Trust Store Files overriding the current instance
        if (this.permissiveTrusted != null) {
            this.permissiveTrusted.clear();
            this.permissiveTrusted = null;
        }
        this.permissiveTrusted = this.loadPemBucket(trustAnchorsDir + File.separator + trustedCertsFileName);
        if (this.permissiveUntrusted != null) {
            this.permissiveUntrusted.clear();
            this.permissiveUntrusted = null;
        }
        this.permissiveUntrusted = this.loadPemBucket(trustAnchorsDir + File.separator + untrustedCasFileName);
        if (this.blacklist != null) {
            this.blacklist.clear();
            this.blacklist = null;
        }
        this.blacklist = this.loadPemBucket(trustAnchorsDir + File.separator + blacklistFileName);
    }

    /**
     * Returns false when not initialized. Deletes the three files in order and returns false at
     * the first one that cannot be deleted, leaving later files and the in-memory maps unchanged.
     * After all deletions, reloading recreates empty files and maps, and then PKTrustManager
     * reloads.
     */
    public synchronized boolean secureReset() {
        boolean deleted = true;
        Log.d(logTag, "secure resetting");
        if (!this.initialized) {
            return false;
        }
        final File ptFile = new File(trustAnchorsDir + File.separator + trustedCertsFileName);
        String ptFileName = ptFile.getName();
        if (ptFile.exists()) {
            deleted = ptFile.delete();
            Log.d(logTag, deleted ? "deleted" : "did not delete" + ptFileName);
            if (!deleted) {
                return deleted;
            }
        }
        final File unFile = new File(trustAnchorsDir + File.separator + untrustedCasFileName);
        String unFileName = unFile.getName();
        if (unFile.exists()) {
            deleted = unFile.delete();
            Log.d(logTag, deleted ? "deleted" : "did not delete" + unFileName);
            if (!deleted) {
                return deleted;
            }
        }

        final File bLFile = new File(trustAnchorsDir + File.separator + blacklistFileName);
        String blFileName = bLFile.getName();
        if (bLFile.exists()) {
            deleted = bLFile.delete();
            Log.d(logTag, deleted ? "deleted" : "did not delete" + blFileName);
            if (!deleted) {
                return deleted;
            }
        }
        this.loadPermissiveTrustStores();
        PKTrustManager.reloadTrustStore();
        return deleted;
    }

    /**
     * True only when the chain's last certificate is a built-in or policy trusted root; permissive
     * trust never turns it on. An empty array throws.
     */
    public boolean shouldDoRevocationChecking(X509Certificate[] certChain) {
        // check if enterprise trusted cert
        X509Certificate cert = certChain[certChain.length - 1];
        return (this.trustedRoots != null && this.trustedRoots.containsValue(cert)); // only do dynamic revocation checking if the CA is trusted
    }

    /**
     * After ordering, every certificate but the last goes into permissiveTrusted and the last into
     * permissiveUntrusted, but a single certificate goes into trusted. For [leaf, intermediate,
     * root], the leaf and the intermediate become trusted and the root becomes untrusted.
     */
    public synchronized void storePermissiveTrustStores(X509Certificate[] certificates) {
        if (certificates == null || certificates.length < 1 || ((this.permissiveTrusted == null) || (this.permissiveUntrusted == null)))
            return;

        X509Certificate[] orderedCertsInChain = orderChain(certificates, true);

        try {
            for (int i = 0; i < orderedCertsInChain.length; i++) {
                // orderChain reorders the caller's array in place before copying it, so
                // certificates[i] is the same certificate as orderedCertsInChain[i].
                X509Certificate chainCert = certificates[i];
                String key = null;
                X509Certificate previousCertificate;
                key = certificateKey(chainCert);

                if ((i < (orderedCertsInChain.length - 1))
                        || (orderedCertsInChain.length == 1/*End-Cert*/)) {
                    // Store in trusted
                    previousCertificate = this.permissiveTrusted.put(key, orderedCertsInChain[i]);
                    if (previousCertificate != null) {
                        Log.d(logTag, "storePermissiveTrustStore() - Replaced Trusted Cert -> " + key);
                    }
                } else {
                    // Store in untrusted
                    previousCertificate = this.permissiveUntrusted.put(key, orderedCertsInChain[i]);
                    if (previousCertificate != null) {
                        Log.d(logTag, "storePermissiveTrustStore() - Replaced Untrusted Cert ->" + key);
                    }
                }
            }
            if (saveOnChange)
                savePermissiveStores();
        } catch (NullPointerException e) {
            Log.e(logTag, "storeCert(" + certificates + ")", e);
            return;
        }
    }

    /**
     * Returns null rather than an empty map when nothing was read; init uses that null to log and
     * substitute an empty map.
     */
    private HashMap<String, X509Certificate> loadRawBucket(int resourceId) {
        X509Certificate[] certificates = loadRawCertificates(resourceId);
        if ((certificates == null) || (certificates.length == 0)) {
            return null;
        }
        HashMap<String, X509Certificate> hashMap = new HashMap<>();

        for (X509Certificate certificate : certificates) {
            hashMap.put(certificateKey(certificate), certificate);
        }

        return hashMap;
    }

    /**
     * Unlike loadRawBucket, an empty or unreadable file gives an empty map and never null.
     */
    private HashMap<String, X509Certificate> loadPemBucket(String pemFile) {
        X509Certificate[] certificates = loadPemCertificates(pemFile);
        if ((certificates == null) || (certificates.length == 0)) {
            return new HashMap<>();
        }
        HashMap<String, X509Certificate> hashMap = new HashMap<>();

        for (X509Certificate certificate : certificates) {
            hashMap.put(certificateKey(certificate), certificate);
        }

        return hashMap;
    }

    private void savePermissiveStores() {
        Log.d(logTag, "SAVING BUCKETS...");
        String saveFileString = trustAnchorsDir + File.separator + trustedCertsFileName;
        writePemFile(permissiveTrusted, saveFileString);
        saveFileString = trustAnchorsDir + File.separator + untrustedCasFileName;
        writePemFile(permissiveUntrusted, saveFileString);
    }

    /**
     * Issuer DN plus serial: for example, issuer CN=Demo CA with serial 4660 gives "CN=Demo
     * CA::4660". Certificates that share issuer and serial get the same key.
     */
    private String certificateKey(final X509Certificate certificate) {
        return certificate.getIssuerDN().getName() + "::" + certificate.getSerialNumber().toString();
    }

    /**
     * Overwrites the file with one BEGIN/END block per entry. A null or empty map, or an empty
     * path, only logs, so an existing file keeps its old contents. I/O and encoding errors are
     * printed, not returned.
     */
    private static void writePemFile(HashMap<String, X509Certificate> hashMap, String pemFile) {
        if ((hashMap == null) || (hashMap.size() == 0) || (pemFile == null) || (pemFile.length() == 0)) {
            Log.d(logTag, String.format("Inavid Parameters: hashMap = %s, hashMap.size() = %d, pemFile = %s, pemFile.length() = %d",
                    (hashMap == null ? 0 : hashMap.toString()), (hashMap == null ? 0 : hashMap.size()),
                    (pemFile == null ? "" : pemFile), (pemFile == null ? 0 : pemFile.length())));
            return;
        }

        File outFile = new File(pemFile);
        try {
            FileOutputStream outputStream = new FileOutputStream(outFile);
            for (Map.Entry<String, X509Certificate> entry : hashMap.entrySet()) {
                byte[] certBytes = entry.getValue().getEncoded();
                if (certBytes == null)
                    continue;
                // Base64.DEFAULT wraps lines and ends with a newline, so the end tag starts on its
                // own line.
                String base64 = Base64.encodeToString(certBytes, Base64.DEFAULT);
                if (base64 == null) {
                    Log.d(logTag, "saveCertificatesToPemFile() - Failed to encode to Base64!");
                } else {
                    String startTag = "-----BEGIN CERTIFICATE-----\n";
                    String endTag = "-----END CERTIFICATE-----\n";
                    outputStream.write(startTag.getBytes());
                    outputStream.write(base64.getBytes());
                    outputStream.write(endTag.getBytes());
                }
            }
            outputStream.close();
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (CertificateEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * The map key becomes the alias, and setCertificateEntry replaces an existing entry with that
     * alias, which is only logged. A failing entry is logged and the rest are still added.
     */
    private static void addCertsToKeyStore(KeyStore keyStore, HashMap<String, X509Certificate> certificateHashMap) {
        if (keyStore == null || certificateHashMap == null)
            return;
        Log.i(logTag, "XXXCK: adding " + certificateHashMap.size() + " certificates");
        for (Map.Entry<String, X509Certificate> entry : certificateHashMap.entrySet()) {
            try {
                if (keyStore.containsAlias(entry.getKey()))
                    Log.w(logTag, "collision adding " + entry.getKey());
                keyStore.setCertificateEntry(entry.getKey(), entry.getValue());
            } catch (KeyStoreException e) {
                Log.e(logTag, "failed to add cert to trust store", e);
            }
        }
        try {
            Log.i(logTag, "XXXCK: trusting " + keyStore.size() + " certificates");
        } catch (KeyStoreException e) {
            // ignore
        }
    }

    /*
     * If keepOrder == true and the following chain is given:
     *     A <- B <- C -> D9
     * Then:
     *      [0] = A  (Issued By B)
     *      [1] = B  (Issued By C)
     *      [2] = C  (Issued By D)
     *      [3] = D9  (End of Chain)
     * If keepOrder == false Then:
     *      [0] = D9
     *      [1] = C
     *      [2] = B
     *      [3] = A
     *
     * NOTE: Theres is no check for self-signed or end of chain, is must be provided.
     */
    private static X509Certificate[] orderChain(X509Certificate[] certificates, boolean keepOrder) {
        X509Certificate[] orderedCertificateChain = new X509Certificate[certificates.length];

        // Works on the caller's array in place. For each position i it looks later in the array
        // for the issuer of certificates[i] and swaps it into i+1. For example, [A, C, B] with A
        // issued by B and B by C becomes [A, B, C] after one swap at i=0.
        for (int i = 0; i < certificates.length; i++) {
            boolean validIssuerFound = false;
            for (int j = i + 1; j < certificates.length; j++) {
                if (certificates[i].getIssuerDN().equals(certificates[j].getSubjectDN())) {
                    if (j != (i + 1)) {
                        X509Certificate tempCert = certificates[j];
                        certificates[j] = certificates[i + 1];
                        certificates[i + 1] = tempCert;
                    }
                    validIssuerFound = true;
                    break;
                }
            }
            // The first certificate with no issuer after it ends the ordering, and the remaining
            // entries keep their current order.
            if (!validIssuerFound)
                break;
        }
        // With keepOrder false, the ordered array is returned reversed.
        if (keepOrder)
            System.arraycopy(certificates, 0, orderedCertificateChain, 0, certificates.length);
        else for (int i = 0, j = (certificates.length - 1); (i < certificates.length); i++, j--)
            orderedCertificateChain[i] = certificates[j];

        return orderedCertificateChain;
    }

    /**
     * Returns true as soon as any chain member, from index 0 on, is in trustedCertificates or
     * permissiveTrusted. With cutOff at 0 every member is examined, and an empty chain gives
     * false.
     */
    private boolean containsTrustedCertificate(List<X509Certificate> chain) {
        boolean rv = false;
        int numberOfCerts = chain.size();
        int cutOff = 0;
        for (int i = 0; i < numberOfCerts - cutOff; i++) {
            rv = trustedCertificates.containsValue(chain.get(i));
            if (!rv && permissiveTrusted != null) {
                rv = permissiveTrusted.containsValue(chain.get(i));
            }
            if (rv)
                break;
        }
        return rv;
    }

    /**
     * generateCertificates reads every certificate the resource holds; a parse failure returns
     * null.
     */
    private X509Certificate[] loadRawCertificates(int resourceId) {
        try {
            InputStream is = context.getResources().openRawResource(resourceId);
            CertificateFactory certFactory = CertificateFactory.getInstance("X509");
            Collection<? extends Certificate> certs = certFactory.generateCertificates(is);
            Log.d(logTag, "found " + certs.size() + " certificates in raw file");
            return certs.toArray(new X509Certificate[certs.size()]);
        } catch (CertificateException e) {
            Log.e(logTag, "Certificate Exception reading resource");
            e.printStackTrace();
        }
        return null;
    }

    private X509Certificate[] loadPemCertificates(String pemFileString) {
        try {
            // Make Sure file exists
            File pemFile = new File(pemFileString);
            if (!pemFile.exists()) {
                // A missing file is created empty; if creation fails, null is returned, which
                // loadPemBucket turns into an empty map.
                boolean fileCreated = pemFile.createNewFile();
                if (!fileCreated) {
                    return null;
                }
            }
            InputStream is = new FileInputStream(pemFile);
            CertificateFactory certFactory = CertificateFactory.getInstance("X509");
            Collection<? extends Certificate> certs = certFactory.generateCertificates(is);
            X509Certificate[] certificates = certs.toArray(new X509Certificate[0]);
            is.close();
            return certificates;
        } catch (CertificateException ce) {
            Log.e(logTag, "Certificate Exception reading resource : " + ce.getLocalizedMessage());
            ce.printStackTrace();
        } catch (FileNotFoundException fe) {
            Log.e(logTag, "File Exception reading File : " + fe.getLocalizedMessage());
            fe.printStackTrace();
        } catch (IOException ioe) {
            Log.e(logTag, "I/O Exception : " + ioe.getLocalizedMessage());
            ioe.printStackTrace();
        }
        return null;
    }

}
