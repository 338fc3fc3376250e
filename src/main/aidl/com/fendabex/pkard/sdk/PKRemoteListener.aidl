package com.fendabex.pkard.sdk;

import com.fendabex.pkard.sdk.PKCryptTransaction;

/** Events the card service sends to a client of the PKard SDK. */
oneway interface PKRemoteListener {
    void onCredentialAdded(String storageAlias);
    void onCredentialRemoved(String storageAlias);
    void onPKardServiceAvailabilityChanged(boolean isAvailable);
    void onPolicyChanged(String key);
    void cryptTransactionCompleted(in PKCryptTransaction crypt);
    void onTokenStateChanged(int tokenState);
    void onReaderStateChanged(int readerState);
}
