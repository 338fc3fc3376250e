/*
 * Mutable holder for one boolean in a public field that callers may reassign.
 */
package com.fendabex.pkard.util;

public class PKBoolean {
    public boolean param;

    public PKBoolean(boolean b) {
        param = b;
    }
}
