package com.fendabex.pkard.conscrypt;

import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.concurrent.atomic.AtomicLong;

/** A certificate registered with NativeCrypto; getContext() is its handle. */
public final class OpenSSLX509Certificate {
    /**
     * Handles start at 1, so 0 never names a registered certificate.
     */
    private static final AtomicLong nextHandle = new AtomicLong(1);
    private final long context;

    private OpenSSLX509Certificate(X509Certificate cert) {
        // Each call takes a new handle, even for a certificate already registered.
        context = nextHandle.getAndIncrement();
        NativeCrypto.handles.put(context, cert);
    }

    public static OpenSSLX509Certificate fromCertificate(X509Certificate cert) throws CertificateEncodingException {
        // A certificate without an encoding is refused before any handle is taken, so it never
        // reaches the registry.
        if (cert.getEncoded() == null) {
            throw new CertificateEncodingException("no encoding");
        }
        return new OpenSSLX509Certificate(cert);
    }

    public long getContext() {
        return context;
    }
}
