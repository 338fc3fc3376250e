package com.fendabex.pkard.conscrypt;

import static org.junit.Assert.assertEquals;

import androidx.test.core.app.ApplicationProvider;

import com.fendabex.pkard.TestPki;
import com.fendabex.pkard.sdk.PKardSDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.KeyStore;

@RunWith(RobolectricTestRunner.class)
public class KeyManagerImplTest {
    @Test
    public void choosesClientAliasBySiteAssertionsAndByHostChoice() throws Exception {
        PKardSDK sdk = TestPki.sdk();
        KeyStore ks = KeyStore.getInstance("PKardClient", sdk.getProviderName());
        ks.load(null, null);
        KeyManagerImpl km = new KeyManagerImpl(ks, null);
        km.bindContext(ApplicationProvider.getApplicationContext());
        String[] rsa = {"RSA"};

        // SiteFiles/sites.json: mail.campus.invalid asks for client-auth certificates
        assertEquals("Identity|Soft Card", km.pkardChooseClientAlias(rsa, null, "mail.campus.invalid"));

        km.setCertificateChoiceForHost("webmail.campus.invalid", "Email Signing|Soft Card");
        assertEquals("Email Signing|Soft Card", km.pkardChooseClientAlias(rsa, null, "webmail.campus.invalid"));
        assertEquals(TestPki.emailCert, km.getCertificateChain("Email Signing|Soft Card")[0]);
    }
}
