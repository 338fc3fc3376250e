/*
 * Int constants for token states, whose values match the getValue codes of PKardSDKTokenState,
 * from -1 to 5 with 1 unused.
 */
package com.fendabex.pkard.sdk;

/**
 *  Token Status
 */
public class TokenStatus {
    public static final int kTokenStateInvalid = -1;
    public static final int kTokenStateNotPresent = 0;
    public static final int kTokenStateCardUnpowered = 2;
    public static final int kTokenStateCardReadying = 3;
    public static final int kTokenStateReadyForUse = 4;
    public static final int kTokenStateFailure = 5;
}
