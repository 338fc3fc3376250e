/*
 * Tests trust decisions on server chains under a policy that trusts one test CA, ignores system
 * certificates and lets the user approve unknown chains. check() runs each decision on a worker
 * thread. Meanwhile the test thread pumps the main looper, answers any trust prompt by picking a
 * list item, and records in asked whether a prompt appeared. By the outcomes checked, answers 0 to
 * 3 accept once, accept always, blacklist and reject.
 */
package com.fendabex.pkard.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import com.fendabex.pkard.TestPki;
import com.fendabex.pkard.sdk.deployment.PKPolicy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.security.KeyPair;
import java.security.cert.X509Certificate;

@RunWith(RobolectricTestRunner.class)
public class PKTrustManagerTest {
    private Application app;
    private PKTrustManager tm;
    /**
     * Cleared at the start of each check() and set once a trust prompt activity is started during
     * it.
     */
    private boolean asked;

    /** Checks the chain on a worker thread; a trust prompt is answered with list item answer (-1: not at all). */
    private Exception check(X509Certificate[] chain, int answer) throws Exception {
        // Receives the exception from the check; it stays null when the chain is accepted.
        final Exception[] failure = {null};
        Thread t = new Thread(() -> {
            try {
                tm.checkServerTrusted(chain, "RSA");
            } catch (Exception e) {
                failure[0] = e;
            }
        });
        asked = false;
        t.start();
        while (t.isAlive()) {
            // Running the main looper's pending work lets the trust manager's posted work start
            // the prompt activity.
            shadowOf(Looper.getMainLooper()).idle();
            Intent i = shadowOf(app).getNextStartedActivity();
            if (i != null && PKTrustActivity.class.getName().equals(i.getComponent().getClassName())) {
                asked = true;
                if (answer >= 0) {
                    // Setting up the activity shows its dialog, whose list the answer index picks
                    // from; with -1 the prompt is left unanswered.
                    Robolectric.buildActivity(PKTrustActivity.class, i).setup();
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(answer);
                }
            }
            // Joining 20 ms at a time keeps the loop polling until the check returns.
            t.join(20);
        }
        return failure[0];
    }

    private static X509Certificate[] unknownChain(String name) {
        // A fresh root key and self-issued root that the policy does not list make the chain
        // unknown; the leaf reuses the shared user key pair.
        KeyPair root = TestPki.keys();
        X509Certificate rootCert = TestPki.issue("CN=" + name + " Root,O=Elsewhere", root, null, null, 30, true, null, null);
        return new X509Certificate[]{TestPki.issue("CN=" + name + ".campus.invalid,O=Elsewhere", TestPki.userKeys, rootCert,
                root.getPrivate(), 30, false, null, null), rootCert};
    }

    @Test
    public void decidesTrustOfTrustedUnknownAndExpiredChains() throws Exception {
        app = ApplicationProvider.getApplicationContext();
        TestPki.sdk();
        File dir = new File(app.getFilesDir(), "pkardmanagement");
        dir.mkdirs();
        try (FileOutputStream o = new FileOutputStream(new File(dir, "trust.pkardmanagement"))) {
            o.write(TestPki.jws("{\"X509Policy\":{\"UserMayApproveUntrustedCerts\":true,\"TrustSystemCertificates\":false},"
                    + "\"trusted_roots\":[\"" + TestPki.b64(TestPki.ca.getEncoded()) + "\"]}", false).getBytes("UTF-8"));
        }
        // Reloading makes the trust file just written take effect before the trust manager is
        // built.
        PKPolicy.PKPolicyManagementLoad(app, null, true);
        tm = new PKTrustManager(app, false);
        tm.setDecisionTimeoutMillis(20000); // room for a loaded machine: the prompt is answered at once

        X509Certificate leaf = TestPki.issue("CN=www.campus.invalid,O=Talredex Test", TestPki.userKeys, TestPki.ca,
                TestPki.caKeys.getPrivate(), 5, false, null, null);
        // A leaf issued by the listed CA passes with no prompt.
        assertNull(check(new X509Certificate[]{leaf, TestPki.ca}, -1));
        assertEquals(false, asked);

        assertNull(check(unknownChain("once"), 0));
        assertEquals(true, asked);

        X509Certificate[] always = unknownChain("always");
        // Answering "always" stores the chain, so the next check of it passes unasked.
        assertNull(check(always, 1));
        assertNull(check(always, -1));
        assertEquals("stored in the permissive store, not asked again", false, asked);

        X509Certificate[] blacklisted = unknownChain("blacklist");
        assertNotNull(check(blacklisted, 2));
        assertNotNull(check(blacklisted, -1));
        assertEquals("blacklisted, not asked again", false, asked);

        assertNotNull(check(unknownChain("reject"), 3));
        assertEquals(true, asked);

        X509Certificate expired = TestPki.issue("CN=old.campus.invalid,O=Talredex Test", TestPki.userKeys, TestPki.ca,
                TestPki.caKeys.getPrivate(), -2, false, null, null);
        assertNotNull(check(new X509Certificate[]{expired, TestPki.ca}, -1));
        assertEquals(false, asked);
    }
}
