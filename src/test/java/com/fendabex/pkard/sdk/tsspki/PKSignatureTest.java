/*
 * Signs with the soft card's identity key through the SDK and checks the result with the identity
 * certificate. The signature is then recorded. Re-verification must succeed, then fail once one
 * bit of the digest changes.
 */
package com.fendabex.pkard.sdk.tsspki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.fendabex.pkard.TestPki;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.Signature;

@RunWith(RobolectricTestRunner.class)
public class PKSignatureTest {
    @Test
    public void cardSignatureIsRecordedAndReverifiedOnlyByTheSameKey() throws Exception {
        TestPki.sdk();
        PKSignature sig = new PKSignature("Identity|Soft Card");
        assertNotNull(sig.mSig);
        Signature v = Signature.getInstance("SHA256withRSA");
        v.initVerify(TestPki.identityCert.getPublicKey());
        // SHA256withRSA hashes its input, so the card's signature covers a SHA-256 hash of the
        // mDig bytes.
        v.update(sig.mDig);
        assertEquals(true, v.verify(sig.mSig));

        PKSignatureRecord.setSignature(sig);
        assertEquals(PKSignatureRecord.kTSSPKISignatureVerifySuccess, PKSignatureRecord.verifyRecordedSignature());

        byte[] otherDigest = sig.mDig.clone();
        // Flipping the low bit of the first byte keeps signature and alias, so only the digest
        // differs.
        otherDigest[0] ^= 1;
        PKSignatureRecord.setSignature(new PKSignature(otherDigest, sig.mSig, sig.mAlias));
        assertEquals(PKSignatureRecord.kTSSPKISignatureVerifyCompareFailure, PKSignatureRecord.verifyRecordedSignature());
    }
}
