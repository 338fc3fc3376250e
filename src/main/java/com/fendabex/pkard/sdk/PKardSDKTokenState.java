/*
 * Token states with int codes equal to the TokenStatus constants, running from -1 to 5; no state
 * uses 1.
 */
package com.fendabex.pkard.sdk;

/**
 *  Token Status
 */
public enum PKardSDKTokenState {
    TOKEN_INVALID(-1), TOKEN_NOT_PRESENT(0), TOKEN_UNPOWERED(2), TOKEN_READYING(3), TOKEN_READY(4), TOKEN_FAILURE(5);

    private int value;

    private PKardSDKTokenState(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
