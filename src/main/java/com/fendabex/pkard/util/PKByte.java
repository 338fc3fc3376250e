/*
 * Mutable holder for one byte in a public field that callers may reassign.
 */
package com.fendabex.pkard.util;

public class PKByte {
    public byte param;

    public PKByte(byte b) {
        param = b;
    }
}
