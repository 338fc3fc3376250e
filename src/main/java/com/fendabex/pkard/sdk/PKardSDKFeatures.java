/*
 * Feature identifiers, each carrying a fixed int code from 1 to 5 that getValue returns.
 */
package com.fendabex.pkard.sdk;

public enum PKardSDKFeatures {
    PKARD_HTTPS(1), PKARD_FIPS(2), PKARD_SCARD(3), PKARD_SCREENLOCK(4), PKARD_ENTRUST_IDENTITYGUARD(5);

    private int value;

    private PKardSDKFeatures(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
