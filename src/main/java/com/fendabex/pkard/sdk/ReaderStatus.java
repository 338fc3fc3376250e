/*
 * Plain int constants for reader states, numbered 0 to 4; the class holds no state or methods.
 */
package com.fendabex.pkard.sdk;

/**
 *  Reader Status
 */
public class ReaderStatus {
    public static final int NoReader = 0;
    public static final int Readying = 1;
    public static final int Ready = 2;
    public static final int NotSupported = 3;
    public static final int KnoxPermissionException = 4;
}
