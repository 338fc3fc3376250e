/*
 * Tests JWS checks on tokens from the test PKI. A valid token yields its payload. A swapped
 * payload, or a required key usage the signer lacks, yields null. A management file stays on disk
 * only when its signature verifies.
 */
package com.fendabex.pkard.sdk.jws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fendabex.pkard.TestPki;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class JwsTest {
    @Test
    public void verifiesRs256TokenAndRejectsTamperingAndWrongEku() throws Exception {
        String jws = TestPki.jws("{\"hello\":\"world\"}", true);
        assertEquals("{\"hello\":\"world\"}", Jws.verifyJws(jws, null, "1.3.6.1.5.5.7.3.3"));

        String[] p = jws.split("\\.");
        String other = TestPki.jws("{\"hello\":\"mars\"}", true).split("\\.")[1];
        // The first token's header and signature joined with another token's payload must fail
        // verification.
        assertNull(Jws.verifyJws(p[0] + "." + other + "." + p[2], null));
        // The same valid token is refused when a key usage identifier its signer lacks is
        // required.
        assertNull(Jws.verifyJws(jws, null, "1.3.6.1.5.5.7.3.1"));
    }

    @Test
    public void readsSignedFileWithX5cArrayAndKeepsOnlyVerifiedDocs() throws Exception {
        File dir = Files.createTempDirectory("jws").toFile();
        File signed = new File(dir, "signed.pkardmanagement");
        Files.write(signed.toPath(), TestPki.jws("{\"a\":1}", true).getBytes(StandardCharsets.UTF_8));
        assertEquals("{\"a\":1}", Jws.decodeJwsFile(signed.getPath(), "1.3.6.1.5.5.7.3.3", 0).toString());
        // A verified file is kept in place.
        assertTrue(Jws.savePKardManagementDoc(signed.getPath()));
        assertTrue(signed.exists());

        String jws = TestPki.jws("{\"a\":2}", false);
        File forged = new File(dir, "forged.pkardmanagement");
        // Replacing the last four characters breaks the signature.
        Files.write(forged.toPath(), (jws.substring(0, jws.length() - 4) + "AAAA").getBytes(StandardCharsets.UTF_8));
        assertFalse(Jws.savePKardManagementDoc(forged.getPath()));
        // A file that fails verification is deleted, and a path with no file is just refused.
        assertFalse(forged.exists());
        assertFalse(Jws.savePKardManagementDoc(new File(dir, "missing.pkardmanagement").getPath()));
    }
}
