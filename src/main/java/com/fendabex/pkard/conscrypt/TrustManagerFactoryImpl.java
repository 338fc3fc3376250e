/*
 * Gives out trust managers by handing each call on to one platform PKIX TrustManagerFactory,
 * created on first init. Either init form must run before engineGetTrustManagers returns anything.
 */
package com.fendabex.pkard.conscrypt;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.TrustManagerFactorySpi;

/** Trust manager factory handing on to the platform's PKIX factory. */
public class TrustManagerFactoryImpl extends TrustManagerFactorySpi {
    private TrustManagerFactory pkix;

    /**
     * Created on first use and kept, so a later init reinitializes the same factory.
     */
    private TrustManagerFactory pkix() throws NoSuchAlgorithmException {
        if (pkix == null) pkix = TrustManagerFactory.getInstance("PKIX");
        return pkix;
    }

    @Override
    public void engineInit(KeyStore ks) throws KeyStoreException {
        try {
            pkix().init(ks);
        } catch (NoSuchAlgorithmException e) {
            // A platform without PKIX is reported as the exception type each init may throw.
            throw new KeyStoreException(e);
        }
    }

    @Override
    protected void engineInit(ManagerFactoryParameters spec) throws InvalidAlgorithmParameterException {
        try {
            pkix().init(spec);
        } catch (NoSuchAlgorithmException e) {
            throw new InvalidAlgorithmParameterException(e);
        }
    }

    @Override
    public TrustManager[] engineGetTrustManagers() {
        // Before any init this returns an empty array instead of reaching an uninitialized
        // factory.
        return pkix == null ? new TrustManager[0] : pkix.getTrustManagers();
    }
}
