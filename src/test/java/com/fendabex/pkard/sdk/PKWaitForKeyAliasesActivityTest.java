/*
 * Checks that the key-alias waiting screen, taken through its whole lifecycle, leaves the SDK's
 * static listener map at its earlier size and keeps no hold on the SDK.
 */
package com.fendabex.pkard.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.fendabex.pkard.TestPki;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PKWaitForKeyAliasesActivityTest {
    @Test
    public void closedPromptLeavesNoListenerAndNoSdkReferenceBehind() throws Exception {
        while (PKardSDK.isSingletonReady()) PKardSDK.finishedWithInstance(); // an SDK an earlier test left
        TestPki.sdk();
        // The private static map is read by reflection so registrations can be counted before and
        // after.
        Map<?, ?> listeners = ReflectionHelpers.getStaticField(PKardSDK.class, "eventListeners");
        int before = listeners.size();

        Robolectric.buildActivity(PKWaitForKeyAliasesActivity.class).setup().pause().stop().destroy();
        assertEquals(before, listeners.size()); // no closed prompt hears key storage changes
        // This releases the reference taken by TestPki.sdk(); the SDK must then be gone, so the
        // closed screen still holds none.
        PKardSDK.finishedWithInstance();
        assertFalse(PKardSDK.isSingletonReady()); // released with its last user
    }
}
