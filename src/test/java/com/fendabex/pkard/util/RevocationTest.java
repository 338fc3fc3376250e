package com.fendabex.pkard.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;



import com.fendabex.pkard.TestPki;
import com.fendabex.pkard.stub.RevocationServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.security.cert.X509Certificate;

@RunWith(RobolectricTestRunner.class)
public class RevocationTest {
    private static X509Certificate leaf(String cn, String ocsp, String crl) {
        return TestPki.issue("CN=" + cn + ",O=Talredex Test", TestPki.userKeys, TestPki.ca, TestPki.caKeys.getPrivate(), 5, false, ocsp, crl);
    }

    @Test
    public void ocspAndCrlAnswerGoodRevokedAndUnreachableWithCaches() throws Exception {
        TestPki.sdk();
        RevocationServer ca = new RevocationServer(TestPki.ca, TestPki.caKeys.getPrivate());
        try {
            X509Certificate good = leaf("good", ca.url("/ocsp"), ca.url("/crl"));
            X509Certificate revoked = leaf("revoked", ca.url("/ocsp"), ca.url("/crl"));
            ca.revoked.add(revoked.getSerialNumber());
            String dead = "http://127.0.0.1:1";
            X509Certificate unreachable = leaf("unreachable", dead + "/ocsp", dead + "/crl");

            assertEquals(OCSPHelper.CertificateStatus.Good, OCSPHelper.OCSPVerify(good, TestPki.ca, null));
            assertEquals(OCSPHelper.CertificateStatus.Revoked, OCSPHelper.OCSPVerify(revoked, TestPki.ca, null));
            int asked = ca.ocspRequests.get();
            assertEquals(OCSPHelper.CertificateStatus.Good, OCSPHelper.OCSPVerify(good, TestPki.ca, null));
            assertEquals("good answer served from OcspDataBase.db", asked, ca.ocspRequests.get());
            try {
                OCSPHelper.OCSPVerify(unreachable, TestPki.ca, null);
                fail("no responder");
            } catch (IOException expected) {
            }

            assertEquals(CRLHelper.CRLV_OK, CRLHelper.crlValidate(good));
            assertEquals(CRLHelper.CRLV_FAILED, CRLHelper.crlValidate(revoked));
            assertEquals(CRLHelper.CRLV_NO_CRLDPS, CRLHelper.crlValidate(unreachable));
            ca.revoked.add(good.getSerialNumber());
            assertEquals("good result cached in CrlDataBase.db", CRLHelper.CRLV_OK, CRLHelper.crlValidate(good));
        } finally {
            ca.stop();
        }
    }
}
