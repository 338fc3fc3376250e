package com.fendabex.pkard.util;

/** A mutable int passed to scanners. */
public class PKInt {
    /**
     * Written only by a successful scan; a failed scan leaves it unchanged.
     */
    public int param;

    public PKInt(int value) {
        param = value;
    }

    @Override
    public String toString() {
        return Integer.toString(param);
    }
}
