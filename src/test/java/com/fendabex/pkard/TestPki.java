/*
 * Builds a small certificate set for tests once, when the class loads. It has a self-signed CA, a
 * self-signed code-signing policy signer, and two user certificates that the CA issues over one
 * shared user key pair, and it loads both user certificates into a SoftTokenService. Static fields
 * are set up in declaration order, so every key pair exists before the certificates that use it,
 * and the static block runs only after the certificates exist. issue builds any further
 * certificate a test needs, jws signs a policy payload with the signer key, and sdk binds the SDK
 * to the soft token inside Robolectric.
 */
package com.fendabex.pkard;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.util.Base64;

import androidx.test.core.app.ApplicationProvider;

import com.fendabex.pkard.sdk.PKardSDK;
import com.fendabex.pkard.sdk.PKardSDKFeatures;
import com.fendabex.pkard.stub.SoftTokenService;

import org.robolectric.Robolectric;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x509.AccessDescription;
import org.spongycastle.asn1.x509.AuthorityInformationAccess;
import org.spongycastle.asn1.x509.BasicConstraints;
import org.spongycastle.asn1.x509.CRLDistPoint;
import org.spongycastle.asn1.x509.DistributionPoint;
import org.spongycastle.asn1.x509.DistributionPointName;
import org.spongycastle.asn1.x509.ExtendedKeyUsage;
import org.spongycastle.asn1.x509.Extension;
import org.spongycastle.asn1.x509.GeneralName;
import org.spongycastle.asn1.x509.GeneralNames;
import org.spongycastle.asn1.x509.KeyPurposeId;
import org.spongycastle.asn1.x509.X509ObjectIdentifiers;
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter;
import org.spongycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

/** Test PKI: a CA, certificates issued from it, signed JWS policies, and the SDK bound to a soft token. */
public final class TestPki {
    /**
     * Serial numbers start at the clock time and go up by one per issued certificate, so
     * certificates from one run never share a serial. AtomicLong keeps this true across threads.
     */
    private static final AtomicLong serial = new AtomicLong(System.currentTimeMillis());
    public static final KeyPair caKeys = keys();
    /**
     * ca set to true with no issuer makes this a self-signed CA certificate, valid from a day ago
     * for 30 days.
     */
    public static final X509Certificate ca = issue("CN=PKard Test Root CA,O=Talredex Test", caKeys, null, null, 30, true, null, null);
    public static final KeyPair signerKeys = keys();
    /** Policy signer: self-signed, EKU code signing. */
    public static final X509Certificate signer = issue("CN=Policy Signer,O=Talredex Test", signerKeys, null, null, 30, false,
            null, null, KeyPurposeId.id_kp_codeSigning);
    public static final KeyPair userKeys = keys();
    /**
     * identityCert and emailCert share userKeys and differ only in name and extended key usage, so
     * one private key backs both token entries.
     */
    public static final X509Certificate identityCert = issue("CN=Test User Identity,O=Talredex Test", userKeys, ca, caKeys.getPrivate(),
            30, false, null, null, KeyPurposeId.id_kp_clientAuth);
    public static final X509Certificate emailCert = issue("CN=Test User Email,O=Talredex Test", userKeys, ca, caKeys.getPrivate(),
            30, false, null, null, KeyPurposeId.id_kp_emailProtection);
    public static final SoftTokenService token = new SoftTokenService();
    static {
        // Each token entry pairs the same private key with its own certificate.
        token.add("Identity|Soft Card", userKeys.getPrivate(), identityCert);
        token.add("Email Signing|Soft Card", userKeys.getPrivate(), emailCert);
    }

    private TestPki() {
    }

    public static KeyPair keys() {
        try {
            KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
            // Every call makes a fresh 2048-bit RSA pair, so each class load has new keys and new
            // certificates.
            g.initialize(2048);
            return g.generateKeyPair();
        } catch (Exception e) {
            // Checked exceptions are rethrown unchecked so that the method can run in static field
            // initialisers.
            throw new IllegalStateException(e);
        }
    }

    /** Issues a certificate (self-signed when issuer is null); days < 0 gives an expired one. */
    public static X509Certificate issue(String dn, KeyPair subject, X509Certificate issuer, PrivateKey issuerKey, int days,
                                        boolean ca, String ocspUrl, String crlUrl, KeyPurposeId... eku) {
        try {
            long now = System.currentTimeMillis(), day = 86400000L;
            // For days of 0 or more, the certificate runs from a day ago to that many days ahead,
            // so 30 gives yesterday to 30 days from now. For negative days, it lasted one day and
            // ended |days| days ago, so -2 gives three days ago to two days ago.
            Date from = new Date(days < 0 ? now + (days - 1) * day : now - day), to = new Date(days < 0 ? now + days * day : now + days * day);
            // A self-signed certificate names itself as issuer. An issued one copies the issuer
            // certificate's encoded subject, so the issuer and subject names match byte for byte.
            X500Name issuerName = issuer == null ? new X500Name(dn) : X500Name.getInstance(issuer.getSubjectX500Principal().getEncoded());
            JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(issuerName, BigInteger.valueOf(serial.incrementAndGet()),
                    from, to, new X500Name(dn), subject.getPublic());
            // Basic constraints are always added and marked critical, with cA true only for CA
            // certificates.
            b.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
            // Extended key usage is added, non-critical, only when at least one purpose is passed.
            if (eku.length > 0) b.addExtension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(eku));
            // The OCSP responder URL goes into authority information access, and the CRL URL goes
            // into a distribution point, each only when it is given.
            if (ocspUrl != null) b.addExtension(Extension.authorityInfoAccess, false, new AuthorityInformationAccess(
                    new AccessDescription(X509ObjectIdentifiers.ocspAccessMethod, new GeneralName(GeneralName.uniformResourceIdentifier, ocspUrl))));
            if (crlUrl != null) b.addExtension(Extension.cRLDistributionPoints, false, new CRLDistPoint(new DistributionPoint[]{
                    new DistributionPoint(new DistributionPointName(new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier, crlUrl))), null, null)}));
            // The issuer key signs when it is given, otherwise the subject's own key signs. issuer
            // and issuerKey go together, because a null issuerKey with an issuer set yields a
            // certificate that names that issuer but is signed by the subject.
            return new JcaX509CertificateConverter().getCertificate(
                    b.build(new JcaContentSignerBuilder("SHA256withRSA").build(issuerKey == null ? subject.getPrivate() : issuerKey)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static String b64(byte[] b) {
        // Plain Base64 without line breaks is the form in which the JWS x5c header holds
        // certificates.
        return Base64.encodeToString(b, Base64.NO_WRAP);
    }

    private static String b64url(byte[] b) {
        // Base64url without padding or line breaks, as the JWS compact form needs for each part.
        return Base64.encodeToString(b, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    /** Compact JWS, RS256, signed by the policy signer; x5c as the first commit's policy files carry it (one string). */
    public static String jws(String payload, boolean x5cArray) throws Exception {
        String cert = b64(signer.getEncoded());
        // x5cArray picks between the JSON array form of x5c, ["cert"], and a single string, so
        // tests can cover both forms.
        String header = "{\"alg\":\"RS256\",\"x5c\":" + (x5cArray ? "[\"" + cert + "\"]" : "\"" + cert + "\"") + "}";
        String input = b64url(header.getBytes(StandardCharsets.UTF_8)) + "." + b64url(payload.getBytes(StandardCharsets.UTF_8));
        Signature s = Signature.getInstance("SHA256withRSA");
        s.initSign(signerKeys.getPrivate());
        // The signature covers the ASCII bytes of the base64url header and payload joined by a
        // dot. SHA256withRSA over them is the RS256 algorithm that the header names.
        s.update(input.getBytes(StandardCharsets.US_ASCII));
        // The result is the header, payload and signature joined by dots.
        return input + "." + b64url(s.sign());
    }

    /** The SDK singleton bound (SCARD + HTTPS) to the soft token, as installed package com.fendabex.pkard.service. */
    public static PKardSDK sdk() throws Exception {
        Application app = ApplicationProvider.getApplicationContext();
        // The soft token is installed into the test application before the SDK is requested, so
        // that the SDK can find it.
        token.install(app);
        // A set-up Robolectric Activity serves as the host that the SDK is created with.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ArrayList<PKardSDKFeatures> features = new ArrayList<>();
        features.add(PKardSDKFeatures.PKARD_SCARD);
        features.add(PKardSDKFeatures.PKARD_HTTPS);
        PKardSDK sdk = PKardSDK.getInstance(host, features);
        // Idling the main looper runs whatever the SDK posted to it before the SDK is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return sdk;
    }
}
