/*
 * Reads unsigned runs of decimal or hexadecimal digits from a string. One position is shared by
 * both scan methods and moves past each number read.
 */
package com.fendabex.pkard.util;

/** Scans numbers from the start of a string. */
public class PKScanner {
    private final String string;
    private int location;

    private PKScanner(String s) {
        string = s;
    }

    public static PKScanner scannerWithString(String s) {
        return new PKScanner(s);
    }

    public boolean scanHexInt(PKInt out) {
        return scan(out, 16);
    }

    public boolean scanInt(PKInt out) {
        return scan(out, 10);
    }

    public int scanLocation() {
        return location;
    }

    private boolean scan(PKInt out, int radix) {
        int end = location;
        while (end < string.length() && Character.digit(string.charAt(end), radix) >= 0) end++;
        if (end == location) return false;
        try {
            out.param = Integer.parseInt(string.substring(location, end), radix);
        } catch (NumberFormatException e) {
            // Reached when the digits overflow an int, such as "99999999999". The value is capped
            // and the position still moves past the digits.
            out.param = Integer.MAX_VALUE;
        }
        location = end;
        return true;
    }
}
