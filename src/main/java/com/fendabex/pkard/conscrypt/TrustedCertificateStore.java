/*
 * Follows a certificate's issuers through the union of NativeCrypto's trusted roots and trusted
 * certificates, returning the path it found.
 */
package com.fendabex.pkard.conscrypt;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Builds a certificate's issuer chain from the trusted certificates configured in NativeCrypto. */
public class TrustedCertificateStore {

    public List<X509Certificate> getCertificateChain(X509Certificate leaf) throws CertificateException {
        Set<X509Certificate> pool = new HashSet<>(NativeCrypto.trustedRoots);
        // The union is taken once, so a change to NativeCrypto during the walk is not seen.
        pool.addAll(NativeCrypto.trustedCerts);
        List<X509Certificate> chain = new ArrayList<>();
        X509Certificate cert = leaf;
        // The walk stops when no issuer is found or a certificate repeats; a null leaf gives an
        // empty list.
        while (cert != null && !chain.contains(cert)) {
            chain.add(cert);
            X509Certificate next = null;
            for (X509Certificate c : pool) {
                // A self-signed root matches its own subject, so the equals test ends the chain
                // there; when two pool certificates both verify, HashSet order picks one.
                if (c.getSubjectX500Principal().equals(cert.getIssuerX500Principal()) && !c.equals(cert)) {
                    try {
                        cert.verify(c.getPublicKey());
                        next = c;
                        break;
                    } catch (Exception ignored) {
                        // not this issuer
                    }
                }
            }
            cert = next;
        }
        return chain;
    }
}
