/*
 * Tests how the client-certificate key manager picks an alias over the test SDK's soft card, first
 * from site rules and a stored per-host choice, then from user prompts. In the prompt test,
 * handshakes run on worker threads. The test thread plays the user: prompt() collects the started
 * prompt activity and answer() replies with an alias. A prompt has to be collected before it can
 * be answered.
 */
package com.fendabex.pkard.conscrypt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import androidx.test.core.app.ApplicationProvider;

import com.fendabex.pkard.TestPki;
import com.fendabex.pkard.sdk.PKardSDK;
import com.talredex.Mirivex.SubModuleConfig.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.KeyStore;
import java.util.Arrays;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class KeyManagerImplTest {
    /** A key manager over the soft card's key store. */
    private static KeyManagerImpl keyManager() throws Exception {
        PKardSDK sdk = TestPki.sdk();
        // The key store comes from the SDK's own provider, so it holds the soft card's keys;
        // loading with null stream and password initializes it without reading data.
        KeyStore ks = KeyStore.getInstance("PKardClient", sdk.getProviderName());
        ks.load(null, null);
        KeyManagerImpl km = new KeyManagerImpl(ks, null);
        // The bound context lets the key manager start the prompt activity that prompt() later
        // collects.
        km.bindContext(ApplicationProvider.getApplicationContext());
        return km;
    }

    @Test
    public void choosesClientAliasBySiteAssertionsAndByHostChoice() throws Exception {
        KeyManagerImpl km = keyManager();
        String[] rsa = {"RSA"};

        // SiteFiles/sites.json: mail.campus.invalid asks for client-auth certificates
        assertEquals("Identity|Soft Card", km.pkardChooseClientAlias(rsa, null, "mail.campus.invalid"));

        // The stored choice decides the alias for this host, and the chain for that alias starts
        // with the email signing certificate.
        km.setCertificateChoiceForHost("webmail.campus.invalid", "Email Signing|Soft Card");
        assertEquals("Email Signing|Soft Card", km.pkardChooseClientAlias(rsa, null, "webmail.campus.invalid"));
        assertEquals(TestPki.emailCert, km.getCertificateChain("Email Signing|Soft Card")[0]);
    }

    /** The certificate prompt that the key manager opens from the main thread. */
    private static Intent prompt() throws InterruptedException {
        Application app = ApplicationProvider.getApplicationContext();
        // A one-element array lets the lambda keep the intent it finds.
        Intent[] prompt = new Intent[1];
        Screens.waitFor(() -> (prompt[0] = shadowOf(app).getNextStartedActivity()) != null);
        return prompt[0];
    }

    /** The user's answer to a prompt, on the main thread: the alias picked. */
    private static void answer(Intent prompt, String alias) {
        // The request id falls back to -1 if the extra is absent, and indexOf gives the alias's
        // place in the offered list, or -1 if it is not offered.
        KeyManagerImpl.staticInteract(prompt.getIntExtra(KeyManagerImpl.DECISION_INTENT_ID, -1),
                Arrays.asList(prompt.getStringArrayExtra(KeyManagerImpl.DECISION_INTENT_CERT)).indexOf(alias));
    }

    @Test
    public void engineRequestWithoutHostAsksTheUserAndTheAnswerGetsThroughWhileAnotherHandshakeWaits() throws Exception {
        KeyManagerImpl km = keyManager();

        // With no host the request matches no rule or stored choice and opens a prompt, so it runs
        // on its own thread while it blocks.
        FutureTask<String[]> engine = new FutureTask<>(() -> km.getClientAliases("RSA", null));
        new Thread(engine).start();
        Intent asked = prompt();
        FutureTask<String> second = new FutureTask<>(() -> km.pkardChooseClientAlias(new String[]{"RSA"}, null, "library.campus.invalid"));
        new Thread(second).start();
        Thread.sleep(300); // the second handshake waits while the prompt is open
        answer(asked, "Email Signing|Soft Card");
        assertArrayEquals(new String[]{"Email Signing|Soft Card"}, engine.get(5, TimeUnit.SECONDS));
        // The test expects the second handshake's prompt only after the first is answered, so this
        // prompt() returns the library host's request.
        answer(prompt(), "Identity|Soft Card");
        assertEquals("Identity|Soft Card", second.get(5, TimeUnit.SECONDS));
    }
}
