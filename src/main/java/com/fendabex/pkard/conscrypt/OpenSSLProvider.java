/*
 * Registers the "PKard" JCA provider, whose services are all Spi entries that build their
 * implementation in newInstance instead of by reflection. KeyStore yields a read-only store that
 * re-reads identities from PKardSDK on every query, and Signature yields a CardSignature for one
 * DIGESTS row. Other services are handed on to the first other installed provider that has them.
 * CardSignature decides at each init: a CardKey signs by DER-encoding a DigestInfo and sending it
 * to PKardSDK.doCrypt in mode 0, while any other key, and all verification, goes to another
 * provider's signature of the same algorithm.
 */
package com.fendabex.pkard.conscrypt;

import com.fendabex.pkard.sdk.PKCryptTransaction;
import com.fendabex.pkard.sdk.PKardSDK;

import org.spongycastle.asn1.ASN1Encoding;
import org.spongycastle.asn1.ASN1ObjectIdentifier;
import org.spongycastle.asn1.DERNull;
import org.spongycastle.asn1.x509.AlgorithmIdentifier;
import org.spongycastle.asn1.x509.DigestInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

/**
 * The "PKard" JCA provider: KeyStore "PKardClient" over the card service's identities, RSA
 * signatures with card keys done by PKardSDK.doCrypt, and digests / SHA1PRNG (and
 * signatures with other keys) handed on to another installed provider.
 */
public final class OpenSSLProvider extends Provider {
    private static final String NAME = "PKard";
    /**
     * Each row is the JCA digest name, the short name used as alias and as the prefix of
     * "withRSA", and the OID placed in the DigestInfo.
     */
    private static final String[][] DIGESTS = {
            {"SHA-1", "SHA1", "1.3.14.3.2.26"},
            {"SHA-256", "SHA256", "2.16.840.1.101.3.4.2.1"},
            {"SHA-384", "SHA384", "2.16.840.1.101.3.4.2.2"},
            {"SHA-512", "SHA512", "2.16.840.1.101.3.4.2.3"},
            {"MD5", "MD5", "1.2.840.113549.2.5"}};

    public OpenSSLProvider() {
        super(NAME, 1.0, "PKard card keys");
        putService(new Spi(this, "KeyStore", "PKardClient", null, null));
        // For the SHA-256 row this adds MessageDigest "SHA-256" with aliases "SHA256" and its OID,
        // plus Signature "SHA256withRSA" holding the whole row.
        for (String[] d : DIGESTS) {
            putService(new Spi(this, "MessageDigest", d[0], Arrays.asList(d[1], d[2]), null));
            putService(new Spi(this, "Signature", d[1] + "withRSA", null, d));
        }
        putService(new Spi(this, "SecureRandom", "SHA1PRNG", null, null));
    }

    /**
     * The class name passed to Service is never instantiated by reflection, because newInstance is
     * overridden for every type.
     */
    private static final class Spi extends Service {
        private final String[] digest;

        Spi(Provider p, String type, String algorithm, List<String> aliases, String[] digest) {
            super(p, type, algorithm, Spi.class.getName(), aliases, null);
            this.digest = digest;
        }

        @Override
        public boolean supportsParameter(Object key) {
            // The JCA asks this when picking a provider for a key, so Signature claims only
            // CardKey and lets other keys fall to other providers; every other type accepts any
            // parameter.
            return !"Signature".equals(getType()) || key instanceof OpenSSLEngine.CardKey;
        }

        @Override
        public Object newInstance(Object param) throws NoSuchAlgorithmException {
            switch (getType()) {
                case "KeyStore":
                    return new CardKeyStore();
                case "Signature":
                    return new CardSignature(digest);
                default:
                    // MessageDigest and SecureRandom end here, returning the other provider's own
                    // implementation object.
                    return other(getType(), getAlgorithm()).getService(getType(), getAlgorithm()).newInstance(param);
            }
        }
    }

    /** The first installed provider other than this one that has the service. */
    private static Provider other(String type, String algorithm) throws NoSuchAlgorithmException {
        for (Provider p : Security.getProviders()) {
            if (!NAME.equals(p.getName()) && p.getService(type, algorithm) != null) {
                return p;
            }
        }
        throw new NoSuchAlgorithmException(algorithm);
    }

    /**
     * Takes the current SDK and releases it at once, so callers hold no count of their own; null
     * means no card service.
     */
    private static PKardSDK sdk() {
        PKardSDK sdk = PKardSDK.getCurrentInstance();
        if (sdk != null) PKardSDK.finishedWithInstance();
        return sdk;
    }

    /** Key store of the card service's identities ("name|token"); read-only. */
    static final class CardKeyStore extends KeyStoreSpi {
        /**
         * Queried afresh on each call, so the store mirrors the service at that moment and a
         * missing SDK looks like an empty store.
         */
        private List<String> aliases() {
            PKardSDK sdk = sdk();
            return sdk == null ? Collections.<String>emptyList() : Arrays.asList(sdk.getIdentities(-1));
        }

        @Override
        public Key engineGetKey(String alias, char[] password) {
            try {
                return engineIsKeyEntry(alias) ? OpenSSLEngine.getInstance("pkard").getPrivateKeyById(alias) : null;
            } catch (InvalidKeyException e) {
                return null;
            }
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            // The chain holds only the identity's own certificate, never its issuers.
            Certificate c = engineGetCertificate(alias);
            return c == null ? null : new Certificate[]{c};
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            PKardSDK sdk = sdk();
            // A null alias is answered with null without asking the service.
            byte[] der = (sdk == null || alias == null) ? null : sdk.getCertificate(alias);
            return der == null ? null : PKardSDK.toCertificate(der);
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            return null;
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("read-only");
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("read-only");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
            throw new KeyStoreException("read-only");
        }

        @Override
        public void engineDeleteEntry(String alias) throws KeyStoreException {
            throw new KeyStoreException("read-only");
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(aliases());
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return aliases().contains(alias);
        }

        @Override
        public int engineSize() {
            return aliases().size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            // Every identity is a key entry, so engineIsCertificateEntry is always false.
            return aliases().contains(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            // Fetches each identity's certificate in turn, one service call per alias, until one
            // equals cert.
            for (String a : aliases()) {
                if (cert.equals(engineGetCertificate(a))) return a;
            }
            return null;
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) throws IOException {
            throw new IOException("read-only");
        }

        /**
         * Loading must still succeed, since KeyStore refuses use before load.
         */
        @Override
        public void engineLoad(InputStream stream, char[] password) {
            // the identities are read from the card service on demand
        }
    }

    /**
     * PKCS#1 v1.5 RSA signature made by the card: DigestInfo sent as a private-key operation.
     * Other keys (verification, software keys) are handed on to another provider's signature.
     */
    static final class CardSignature extends SignatureSpi {
        private final String[] digest;
        private MessageDigest md;
        private String alias;
        /**
         * Non-null after an init means this object forwards everything to that signature; null
         * means the card route with md and alias.
         */
        private java.security.Signature other;

        CardSignature(String[] digest) {
            this.digest = digest;
        }

        private java.security.Signature other() throws InvalidKeyException {
            // For the SHA-256 row this is "SHA256withRSA"; a missing provider becomes
            // InvalidKeyException because the init methods may throw only that.
            String algorithm = digest[1] + "withRSA";
            try {
                return java.security.Signature.getInstance(algorithm, OpenSSLProvider.other("Signature", algorithm));
            } catch (NoSuchAlgorithmException e) {
                throw new InvalidKeyException("no provider for " + algorithm, e);
            }
        }

        @Override
        protected void engineInitSign(PrivateKey key) throws InvalidKeyException {
            if (!(key instanceof OpenSSLEngine.CardKey)) {
                other = other();
                other.initSign(key);
                return;
            }
            // Clearing other lets an object last used for verifying sign with the card; a new md
            // drops any data fed before this init.
            other = null;
            alias = ((OpenSSLEngine.CardKey) key).alias;
            try {
                md = MessageDigest.getInstance(digest[0]);
            } catch (NoSuchAlgorithmException e) {
                throw new InvalidKeyException(e);
            }
        }

        @Override
        protected void engineInitVerify(PublicKey key) throws InvalidKeyException {
            // The card only does private-key operations, so verification always goes to another
            // provider.
            other = other();
            other.initVerify(key);
        }

        @Override
        protected void engineUpdate(byte b) throws SignatureException {
            if (other != null) other.update(b); else md.update(b);
        }

        @Override
        protected void engineUpdate(byte[] b, int off, int len) throws SignatureException {
            if (other != null) other.update(b, off, len); else md.update(b, off, len);
        }

        @Override
        protected byte[] engineSign() throws SignatureException {
            // md.digest() also resets md. For SHA-256 the 32-byte hash plus the 19-byte DER header
            // gives a 51-byte DigestInfo; for SHA-1 it is 20 plus 15, 35 bytes.
            if (other != null) return other.sign();
            PKCryptTransaction tx = new PKCryptTransaction();
            try {
                tx.clearText = new DigestInfo(new AlgorithmIdentifier(new ASN1ObjectIdentifier(digest[2]), DERNull.INSTANCE),
                        md.digest()).getEncoded(ASN1Encoding.DER);
            } catch (IOException e) {
                throw new SignatureException(e);
            }
            tx.clearTextLength = tx.clearText.length;
            tx.mode = 0;
            tx.keyAlias = alias;
            PKardSDK sdk = sdk();
            if (sdk == null) {
                throw new SignatureException("PKard service not available");
            }
            PKCryptTransaction result = sdk.doCrypt(tx);
            // A nonzero errorCode or a missing cipherText both fail, using the service's message
            // when it sent one.
            if (result.errorCode != 0 || result.cipherText == null) {
                throw new SignatureException(result.errorMessage != null ? result.errorMessage : "card signature failed");
            }
            return result.cipherText;
        }

        @Override
        protected boolean engineVerify(byte[] sig) throws SignatureException {
            // Reached without initVerify, or after a card initSign, this fails instead of
            // verifying.
            if (other == null) throw new SignatureException("not initialized for verification");
            return other.verify(sig);
        }

        @Override
        @Deprecated
        protected void engineSetParameter(String param, Object value) {
            throw new InvalidParameterException(param);
        }

        @Override
        @Deprecated
        protected Object engineGetParameter(String param) {
            return null;
        }
    }
}
