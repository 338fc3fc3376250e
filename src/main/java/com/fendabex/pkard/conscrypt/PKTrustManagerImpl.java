/*
 * Checks a certificate chain in two stages against the certificates loaded from a key store by
 * reload. checkTrusted cuts the chain before its first trusted certificate and validates the rest
 * with PKIX, with only that certificate as anchor, or with every loaded certificate when none in
 * the chain is trusted. A chain whose first entry is trusted only has its validity dates checked.
 * When mMainPKTrustStore is set and the anchor found is not in NativeCrypto.trustedRoots, that
 * store then checks the whole chain as given. Client and server checks are the same.
 */
package com.fendabex.pkard.conscrypt;

import com.fendabex.pkard.sdk.PKTrustStore;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXCertPathValidatorResult;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.net.ssl.X509TrustManager;

/**
 * PKIX over the certificates of a PKard trust key store (revocation off), then the trust
 * buckets of mMainPKTrustStore for chains not anchored at a static trusted root. A chain with no
 * anchor fails with a CertPathValidatorException whose message starts with "Trust anchor"; a
 * bucket failure is a CertificateException without a cause.
 */
public class PKTrustManagerImpl implements X509TrustManager {
    public PKTrustStore mMainPKTrustStore;
    /**
     * Replaced whole by reload, never changed in place, so a running check keeps the set it
     * started with.
     */
    private volatile Set<X509Certificate> anchors = new HashSet<>();

    public PKTrustManagerImpl(KeyStore store) {
        reload(store);
    }

    public void reload(KeyStore store) {
        Set<X509Certificate> set = new HashSet<>();
        try {
            for (Enumeration<String> e = store.aliases(); e.hasMoreElements(); ) {
                java.security.cert.Certificate c = store.getCertificate(e.nextElement());
                if (c instanceof X509Certificate) set.add((X509Certificate) c);
            }
        } catch (KeyStoreException | NullPointerException e) {
            // no store: nothing is trusted
        }
        anchors = set;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        checkTrusted(chain);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        checkTrusted(chain);
    }

    private void checkTrusted(X509Certificate[] chain) throws CertificateException {
        Set<X509Certificate> trusted = anchors;
        // the path ends before the first certificate that is itself trusted
        List<X509Certificate> path = new ArrayList<>();
        X509Certificate anchor = null;
        // With chain [leaf, intermediate, root] and only the intermediate trusted, path is [leaf]
        // and the intermediate is the sole anchor.
        for (X509Certificate c : chain) {
            if (trusted.contains(c)) {
                anchor = c;
                break;
            }
            path.add(c);
        }
        try {
            if (anchor != null && path.isEmpty()) {
                anchor.checkValidity();
            } else {
                Set<TrustAnchor> ta = new HashSet<>();
                for (X509Certificate c : (anchor != null ? Arrays.asList(anchor) : trusted)) {
                    ta.add(new TrustAnchor(c, null));
                }
                // Nothing loaded and nothing trusted in the chain means no anchor at all.
                if (ta.isEmpty()) {
                    throw new CertPathValidatorException("Trust anchor for certification path not found.");
                }
                PKIXParameters params = new PKIXParameters(ta);
                params.setRevocationEnabled(false);
                try {
                    PKIXCertPathValidatorResult r = (PKIXCertPathValidatorResult) CertPathValidator.getInstance("PKIX")
                            .validate(CertificateFactory.getInstance("X.509").generateCertPath(path), params);
                    // The anchor PKIX actually used replaces the candidate, so the trustedRoots
                    // test below sees the real anchor.
                    anchor = r.getTrustAnchor().getTrustedCert();
                } catch (CertPathValidatorException e) {
                    // The reason is compared by name against BasicReason.NO_TRUST_ANCHOR, so that
                    // case is reported with the fixed "Trust anchor" message.
                    if ("NO_TRUST_ANCHOR".equals(String.valueOf(e.getReason()))) {
                        throw new CertPathValidatorException("Trust anchor for certification path not found.", e);
                    }
                    throw e;
                }
            }
        } catch (CertPathValidatorException e) {
            throw new CertificateException(e);
        } catch (CertificateException e) {
            // Expiry or not-yet-valid failures from checkValidity are CertificateExceptions and
            // pass through unwrapped.
            throw e;
        } catch (Exception e) {
            throw new CertificateException(e);
        }
        PKTrustStore store = mMainPKTrustStore;
        // No store, or an anchor that is a configured trusted root, skips the bucket check.
        if (store != null && !NativeCrypto.trustedRoots.contains(anchor)) {
            try {
                store.checkTrust(Arrays.asList(chain));
            } catch (PKTrustStoreException e) {
                throw new CertificateException(e.getMessage());
            }
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // A copy of the loaded set, in no set order.
        return anchors.toArray(new X509Certificate[0]);
    }
}
