package com.fendabex.pkard.service;

import com.fendabex.pkard.sdk.PKCryptTransaction;
import com.fendabex.pkard.sdk.PKRemoteListener;

/** The card-reader app's token service (com.fendabex.pkard.service.PKardTokenService). */
interface IRemote {
    void addListener(String clientPkg, PKRemoteListener listener);
    void removeListener(String clientPkg);
    void initialize();
    boolean isContextLocked();
    int crypt(in PKCryptTransaction crypt);
    String[] getAliases(int type);
    String[] getIdentities(int type);
    String[] getSoftIdentities(int type);
    String[] getTokenIdentities(int type);
    String[] getDerivedIdentities(int type);
    String[] getIdentitiesWithAssertion(int assertion, int computation);
    byte[] getCertificate(String alias);
    byte[] getTokenObject(String alias);
    byte[] getObjectBytes(String alias);
    String getIdentityForCertificate(in byte[] certificate, int type);
    String getTokenName(String identity, int type);
    String getReaderName(String identity, int type);
    int tokenStatus(String storage);
    String tokenType(String storage);
    int getTokenCount();
    boolean isHardwareBacked(String alias);
    boolean makeTokenAvailable(String token);
    boolean exist(String alias);
    void clearLockState(String storage, int state);
    void activateWithCode(String code);
    void enableEntrust(boolean enable);
    boolean verifyPIN(String pin);
    boolean resetPIN(String oldPin, String newPin);
    boolean secureReset();
    String getVersionNumber();
    String getInterfaceLevel();
    String getTssLicenseSerial();
    String getLogUri(String pkg);
}
