/*
 * A mutable location and length pair, with helpers that build it, copy it and find its end.
 */
package com.fendabex.pkard.util;

/** A location and length in a string. */
public class PKRange {
    public int location;
    public int length;

    public static PKRange PKMakeRange(int location, int length) {
        PKRange r = new PKRange();
        r.location = location;
        r.length = length;
        return r;
    }

    public static int PKMaxRange(PKRange range) {
        // Gives the index just past the range: location 3 and length 4 give 7.
        return range.location + range.length;
    }

    public static PKRange PKCopyRange(PKRange range) {
        return PKMakeRange(range.location, range.length);
    }
}
