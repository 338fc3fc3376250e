/*
 * Turns a card identity alias into a PrivateKey that carries no key material. getPrivateKeyById
 * reads the alias's DER certificate from the current PKardSDK, takes the RSA modulus from its
 * public key and wraps alias and modulus in a CardKey. The provider's signature code recognizes
 * CardKey and sends its signing to the card service by alias. getInstance ignores the engine name
 * and always returns the one shared engine.
 */
package com.fendabex.pkard.conscrypt;

import com.fendabex.pkard.sdk.PKardSDK;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.interfaces.RSAKey;
import java.security.interfaces.RSAPublicKey;

/** Hands out card keys: non-extractable RSA private keys that sign through the card service. */
public final class OpenSSLEngine {
    private static final OpenSSLEngine pkard = new OpenSSLEngine();

    public static OpenSSLEngine getInstance(String engine) {
        return pkard;
    }

    public PrivateKey getPrivateKeyById(String alias) throws InvalidKeyException {
        PKardSDK sdk = PKardSDK.getCurrentInstance();
        byte[] der = null;
        // The SDK is released as soon as the certificate bytes are read. A missing SDK and a null
        // certificate both end in the same InvalidKeyException.
        if (sdk != null) {
            der = sdk.getCertificate(alias);
            PKardSDK.finishedWithInstance();
        }
        if (der == null) {
            throw new InvalidKeyException("no certificate for " + alias);
        }
        try {
            return new CardKey(alias, ((RSAPublicKey) PKardSDK.toCertificate(der).getPublicKey()).getModulus());
        } catch (ClassCastException | AssertionError e) {
            throw new InvalidKeyException("not an RSA identity: " + alias);
        }
    }

    /** A private key held by the card, known by its alias. */
    public static final class CardKey implements PrivateKey, RSAKey {
        private static final long serialVersionUID = 1L;
        public final String alias;
        private final BigInteger modulus;

        CardKey(String alias, BigInteger modulus) {
            this.alias = alias;
            this.modulus = modulus;
        }

        @Override
        public BigInteger getModulus() {
            return modulus;
        }

        @Override
        public String getAlgorithm() {
            return "RSA";
        }

        /**
         * The modulus lets callers size signatures without any private exponent being present.
         */
        @Override
        public String getFormat() {
            return null;
        }

        /**
         * A null encoding marks the key as non-exportable; the alias is its only identity.
         */
        @Override
        public byte[] getEncoded() {
            return null;
        }
    }
}
