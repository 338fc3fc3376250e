/*
 * Drives the web-page request handler through its identities, certificate and sign calls, each
 * taking and returning JSON text. Signing runs twice. Before the second run, a stray completed
 * card transaction is pushed into the SDK's listener. Both signatures must verify against the
 * identity certificate.
 */
package com.fendabex.pkard.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import androidx.test.core.app.ApplicationProvider;

import com.fendabex.pkard.TestPki;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.spongycastle.cms.CMSProcessableByteArray;
import org.spongycastle.cms.CMSSignedData;
import org.spongycastle.cms.SignerInformation;
import org.spongycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;

@RunWith(RobolectricTestRunner.class)
public class AjaxResponderTest {
    @Test
    public void answersIdentitiesCertificateAndSignCalls() throws Exception {
        PKardSDK sdk = TestPki.sdk();
        AjaxResponder ajax = new AjaxResponder();

        // Asking for client-capable identities, with certificates, returns only the soft card's
        // one identity.
        JSONArray ids = new JSONObject(ajax.identities("{\"assert\":{\"client\":true},\"returnCerts\":true}")).getJSONArray("identities");
        assertEquals(1, ids.length());
        assertEquals("Identity|Soft Card", ids.getJSONObject(0).getString("id"));

        JSONObject cert = new JSONObject(ajax.certificate("{\"id\":\"Identity|Soft Card\",\"fmt\":\"application/base64\"}"));
        assertEquals(TestPki.b64(TestPki.identityCert.getEncoded()), cert.getJSONObject("certificate").getString("blob"));

        assertTrue(signsWithTheCard(ajax));

        // a late result of an earlier card call that timed out waits in the reply queue: dropped, never taken as this call's
        PKCryptTransaction late = new PKCryptTransaction();
        // Marked with this app's package name as its client, the transaction looks like a reply
        // meant for this app.
        late.clientAuth = ApplicationProvider.getApplicationContext().getPackageName();
        sdk.getRemoteListener().cryptTransactionCompleted(late);
        assertTrue(signsWithTheCard(ajax));
    }

    private static boolean signsWithTheCard(AjaxResponder ajax) throws Exception {
        byte[] data = "pay 10 credits".getBytes("UTF-8");
        JSONObject sign = new JSONObject(ajax.sign(new JSONObject()
                .put("dtbs", TestPki.b64(data)).put("dtbsFmt", "application/base64").put("digestAlg", "SHA256")
                .put("signerCert", new JSONObject().put("id", "Identity|Soft Card")).put("final", true).toString()));
        // The blob is base64 CMS that leaves out the signed content, so the original bytes are
        // supplied again for the check.
        byte[] cms = Base64.decode(sign.getJSONObject("signature").getString("blob"), Base64.DEFAULT);
        CMSSignedData signed = new CMSSignedData(new CMSProcessableByteArray(data), cms);
        // Only the first signer is checked, using the public key of the identity certificate.
        SignerInformation si = signed.getSignerInfos().getSigners().iterator().next();
        return si.verify(new JcaSimpleSignerInfoVerifierBuilder().build(TestPki.identityCert));
    }
}
