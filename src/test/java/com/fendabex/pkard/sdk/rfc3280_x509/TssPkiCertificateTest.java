/*
 * Checks that a certificate built from a public key, an issuer name and serial bytes keeps its
 * serial positive when the top byte has its high bit set.
 */
package com.fendabex.pkard.sdk.rfc3280_x509;

import static org.junit.Assert.assertEquals;

import com.fendabex.pkard.TestPki;
import com.fendabex.pkard.util.PKBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigInteger;

@RunWith(RobolectricTestRunner.class)
public class TssPkiCertificateTest {
    @Test
    public void serialWithHighTopByteStaysPositive() throws Exception {
        TssPkiCertificate cert = TssPkiCertificate.initWithPublicKey(new PKBuffer(TestPki.userKeys.getPublic().getEncoded()),
                new PKBuffer(TestPki.ca.getSubjectX500Principal().getEncoded()), new PKBuffer(new byte[]{0x01, (byte) 0x80}));
        // Bytes 0x01, 0x80 give serial 0x8001 (32769): the last byte is the top one, and its high
        // bit must not make the number negative.
        assertEquals(BigInteger.valueOf(0x8001), cert.getCert().getSerialNumber());
    }
}
