package com.fendabex.pkard.conscrypt;

import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Pure-Java stand-in for the native crypto layer. Certificate handles are keys of a registry
 * (in place of native pointers), and the configured chain sets are kept for PKTrustManagerImpl.
 */
public final class NativeCrypto {
    /**
     * Registry filled by OpenSSLX509Certificate; a handle maps to one certificate, and nothing in
     * this class removes entries.
     */
    static final Map<Long, X509Certificate> handles = new ConcurrentHashMap<>();
    /**
     * Both sets are replaced whole, never changed in place, so a reader holding one sees a
     * consistent set.
     */
    static volatile Set<X509Certificate> trustedRoots = Collections.emptySet();
    static volatile Set<X509Certificate> trustedCerts = Collections.emptySet();

    private NativeCrypto() {
    }

    /** JCA has no FIPS switch: the requested mode is reported as set. */
    public static int FIPS_mode_set(int mode) {
        return mode;
    }

    public static void ConfigureCertificateChains(long[] roots, long[] certs, long[] untrusted) {
        // Each call replaces the earlier roots and certs instead of adding to them.
        trustedRoots = resolve(roots);
        trustedCerts = resolve(certs);
        // untrusted roots are refused by PKTrustStore.checkTrust, which PKTrustManagerImpl runs
    }

    /**
     * Handles missing from the registry are skipped without error, so an unknown handle only makes
     * the set smaller.
     */
    private static Set<X509Certificate> resolve(long[] refs) {
        Set<X509Certificate> set = new HashSet<>();
        for (long ref : refs) {
            X509Certificate c = handles.get(ref);
            if (c != null) set.add(c);
        }
        return Collections.unmodifiableSet(set);
    }
}
