package com.fendabex.pkard.sdk.jws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.fendabex.pkard.TestPki;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JwsTest {
    @Test
    public void verifiesRs256TokenAndRejectsTamperingAndWrongEku() throws Exception {
        String jws = TestPki.jws("{\"hello\":\"world\"}", true);
        assertEquals("{\"hello\":\"world\"}", Jws.verifyJws(jws, null, "1.3.6.1.5.5.7.3.3"));

        String[] p = jws.split("\\.");
        String other = TestPki.jws("{\"hello\":\"mars\"}", true).split("\\.")[1];
        assertNull(Jws.verifyJws(p[0] + "." + other + "." + p[2], null));
        assertNull(Jws.verifyJws(jws, null, "1.3.6.1.5.5.7.3.1"));
    }
}
