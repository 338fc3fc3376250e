package com.fendabex.pkard.conscrypt;

/** A chain rejected by the PKard trust buckets. */
public class PKTrustStoreException extends Exception {
    /**
     * PKTrustManagerImpl turns this message into a CertificateException message.
     */
    public PKTrustStoreException(String message) {
        super(message);
    }
}
