/*
 * Byte-array holder: the empty constructor leaves it null, the size constructor zero-fills, the
 * array constructor keeps the reference.
 */
package com.fendabex.pkard.util;

public class PKByteArray {
    public byte[] param;

    public PKByteArray() {

    }

    public PKByteArray(int size) {
        this.param = new byte[size];
    }

    public PKByteArray(byte[] param) {
        this.param = param;
    }
}
