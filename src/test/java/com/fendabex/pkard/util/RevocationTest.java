/*
 * Checks OCSPHelper and CRLHelper against two local revocation servers, one signing as TestPki.ca
 * and one as a second CA. It covers good, revoked, unreachable, foreign-signed, undated and stale
 * answers, and the result caches. The steps share the ca server's revoked set, nextUpdate flag and
 * lag, so their order matters: each cache check follows a first lookup of the same certificate,
 * and the stale case comes after those settings change. Both servers are stopped in finally, even
 * when an assertion fails.
 */
package com.fendabex.pkard.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;



import com.fendabex.pkard.TestPki;
import com.fendabex.pkard.stub.RevocationServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.security.KeyPair;
import java.security.cert.X509Certificate;

@RunWith(RobolectricTestRunner.class)
public class RevocationTest {
    /**
     * Every leaf uses TestPki.userKeys and is signed with the test CA's private key; only the CN
     * and the OCSP and CRL URLs passed through differ.
     */
    private static X509Certificate leaf(String cn, String ocsp, String crl) {
        return TestPki.issue("CN=" + cn + ",O=Talredex Test", TestPki.userKeys, TestPki.ca, TestPki.caKeys.getPrivate(), 5, false, ocsp, crl);
    }

    @Test
    public void ocspAndCrlAnswerGoodRevokedUnreachableUndatedAndStaleWithCaches() throws Exception {
        TestPki.sdk();
        RevocationServer ca = new RevocationServer(TestPki.ca, TestPki.caKeys.getPrivate());
        KeyPair otherKeys = TestPki.keys();
        RevocationServer other = new RevocationServer(TestPki.issue("CN=Other CA,O=Talredex Test", otherKeys, null, null, 30, true,
                null, null), otherKeys.getPrivate());
        try {
            X509Certificate good = leaf("good", ca.url("/ocsp"), ca.url("/crl"));
            X509Certificate revoked = leaf("revoked", ca.url("/ocsp"), ca.url("/crl"));
            // good and revoked use the same endpoints, so only this serial makes the server answer
            // them differently.
            ca.revoked.add(revoked.getSerialNumber());
            String dead = "http://127.0.0.1:1";
            X509Certificate unreachable = leaf("unreachable", dead + "/ocsp", dead + "/crl");

            assertEquals(OCSPHelper.CertificateStatus.Good, OCSPHelper.OCSPVerify(good, TestPki.ca, null));
            assertEquals(OCSPHelper.CertificateStatus.Revoked, OCSPHelper.OCSPVerify(revoked, TestPki.ca, null));
            // The count is read after the first good lookup, so an unchanged count after the
            // repeat means no new request reached the responder.
            int asked = ca.ocspRequests.get();
            assertEquals(OCSPHelper.CertificateStatus.Good, OCSPHelper.OCSPVerify(good, TestPki.ca, null));
            assertEquals("good answer served from OcspDataBase.db", asked, ca.ocspRequests.get());
            // For the same unreachable certificate, OCSP throws IOException while CRL validation
            // below returns CRLV_NO_CRLDPS.
            try {
                OCSPHelper.OCSPVerify(unreachable, TestPki.ca, null);
                fail("no responder");
            } catch (IOException expected) {
            }

            assertEquals(CRLHelper.CRLV_OK, CRLHelper.crlValidate(good, TestPki.ca));
            assertEquals(CRLHelper.CRLV_FAILED, CRLHelper.crlValidate(revoked, TestPki.ca));
            assertEquals(CRLHelper.CRLV_NO_CRLDPS, CRLHelper.crlValidate(unreachable, TestPki.ca));
            // good is revoked only after its first CRL check, so CRLV_OK here can only come from
            // that earlier result.
            ca.revoked.add(good.getSerialNumber());
            assertEquals("good result cached in CrlDataBase.db", CRLHelper.CRLV_OK, CRLHelper.crlValidate(good, TestPki.ca));

            X509Certificate elsewhere = leaf("elsewhere", null, other.url("/crl"));
            assertEquals("a list the issuer did not sign", CRLHelper.CRLV_NO_CRLDPS, CRLHelper.crlValidate(elsewhere, TestPki.ca));
            ca.nextUpdate = false;
            assertEquals("good without nextUpdate", OCSPHelper.CertificateStatus.Good,
                    OCSPHelper.OCSPVerify(leaf("undated", ca.url("/ocsp"), null), TestPki.ca, null));
            // The stale leaf has not been looked up before, so no cached answer covers it.
            ca.lag = 7200000;
            ca.nextUpdate = true;
            X509Certificate stale = leaf("stale", ca.url("/ocsp"), ca.url("/crl"));
            assertEquals("answer past its nextUpdate", OCSPHelper.CertificateStatus.Unknown, OCSPHelper.OCSPVerify(stale, TestPki.ca, null));
            assertEquals("list past its nextUpdate", CRLHelper.CRLV_NO_CRLDPS, CRLHelper.crlValidate(stale, TestPki.ca));
        } finally {
            ca.stop();
            other.stop();
        }
    }
}
