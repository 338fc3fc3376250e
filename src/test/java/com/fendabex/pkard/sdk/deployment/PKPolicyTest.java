/*
 * Tests policy loading from the app's management folder and MDM updates. Signed files are merged
 * over the bundled default, and a file with a broken signature is skipped. An MDM update reloads
 * the policy whether or not it carries data. write() stores a file under files/pkardmanagement,
 * the folder the load reads.
 */
package com.fendabex.pkard.sdk.deployment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import androidx.test.core.app.ApplicationProvider;

import com.fendabex.pkard.TestPki;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class PKPolicyTest {
    private static void write(Context ctx, String name, String data) throws Exception {
        File dir = new File(ctx.getFilesDir(), "pkardmanagement");
        dir.mkdirs();
        try (FileOutputStream o = new FileOutputStream(new File(dir, name))) {
            o.write(data.getBytes("UTF-8"));
        }
    }

    @Test
    public void mergesSignedPolicyFilesOverTheBundledOneAndSkipsForgedOnes() throws Exception {
        Context ctx = ApplicationProvider.getApplicationContext();
        // A validly signed file that sets the OCSP mode and responder.
        write(ctx, "a.pkardmanagement", TestPki.jws("{\"X509Policy\":{\"OCSPMode\":2,\"OCSPResponder\":\"http://127.0.0.1:9/ocsp\"}}", false));
        String forged = TestPki.jws("{\"X509Policy\":{\"UserMayApproveUntrustedCerts\":false}}", false);
        // Replacing the last four characters breaks the signature, so this file's ban on user
        // approval must not apply.
        write(ctx, "b.pkardmanagement", forged.substring(0, forged.length() - 4) + "AAAA");

        JSONObject policy = PKPolicy.PKPolicyManagementLoad(ctx, null, true);

        JSONObject x509 = policy.getJSONObject("X509Policy");
        assertEquals(2, x509.getInt("OCSPMode"));
        assertTrue(x509.getBoolean("PerformCRLChecks")); // from the bundled default
        // Still true because the forged file was skipped.
        assertTrue(x509.getBoolean("UserMayApproveUntrustedCerts"));
        // The parsed X.509 record gives the merged responder URL.
        assertEquals("http://127.0.0.1:9/ocsp", PKPolicy.getX509PolicyRecord().ocsp_responder);
        // the stored file stays: the next full reload, which starts from the bundled policy, merges it again
        assertTrue(new File(ctx.getFilesDir(), "pkardmanagement/a.pkardmanagement").exists());
        assertEquals(2, PKPolicy.PKPolicyManagementLoad(ctx, null, true).getJSONObject("X509Policy").getInt("OCSPMode"));
    }

    @Test
    public void mdmUpdateReloadsWithoutDataAndTakesBareValuesOverDescriptors() throws Exception {
        Context ctx = ApplicationProvider.getApplicationContext();
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("enableScreenLock", true).commit();
        // With no data the update rereads stored preferences; both updates are expected to return
        // 0.
        assertEquals(0, PKPolicy.PKPolicyManagementMdmUpdated(ctx, null, true)); // the preference enters the policy as a descriptor

        // These bare values replace the descriptor the first call built, so screen lock reads
        // false and the pin timeout 30.
        assertEquals(0, PKPolicy.PKPolicyManagementMdmUpdated(ctx, "{\"OperationalPolicy\":{\"enableScreenLock\":false,\"pinTimeout\":30}}", false));
        PKPolicy operational = PKPolicy.getOperationalPolicy();
        assertFalse(operational.getBool("enableScreenLock"));
        assertEquals(30, operational.getInt("pinTimeout"));
    }
}
