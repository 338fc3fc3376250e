/*
 * Builds a certificate whose subjectAlternativeName holds one dNSName and checks that
 * X509Parser.getDnsName returns that name in parentheses after a leading space.
 */
package com.fendabex.pkard.util;

import static org.junit.Assert.assertEquals;

import com.fendabex.pkard.TestPki;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x509.Extension;
import org.spongycastle.asn1.x509.GeneralName;
import org.spongycastle.asn1.x509.GeneralNames;
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter;
import org.spongycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;

import java.math.BigInteger;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class X509ParserTest {
    @Test
    public void dnsNameIsTheCertificatesOwn() throws Exception {
        // The issuer is re-encoded from the CA certificate's subject, the serial is 10, and the
        // validity runs from now for 86400000 ms, one day.
        JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(X500Name.getInstance(TestPki.ca.getSubjectX500Principal().getEncoded()),
                BigInteger.TEN, new Date(), new Date(System.currentTimeMillis() + 86400000L), new X500Name("CN=www.campus.invalid"),
                TestPki.userKeys.getPublic());
        b.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName(GeneralName.dNSName, "www.campus.invalid")));
        assertEquals(" (www.campus.invalid)", X509Parser.getDnsName(new JcaX509CertificateConverter().getCertificate(
                b.build(new JcaContentSignerBuilder("SHA256withRSA").build(TestPki.caKeys.getPrivate())))));
    }
}
