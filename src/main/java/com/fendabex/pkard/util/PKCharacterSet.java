/*
 * Represents a set of characters as a flat array of (start, count) pairs, with an optional
 * inversion flag that flips membership. The factories build instances from the static tables or
 * from a string, and the add methods append pairs by copying into a larger array. Membership tests
 * scan the pairs in order; overlapping or repeated pairs are kept as they are. The copy
 * constructor and invertedSet produce independent instances.
 */
package com.fendabex.pkard.util;

public class PKCharacterSet {
    public static final String TAG = "PKCharacterSet";

    public static final char[] nonBaseCharacterSet = {};
    public static final char[] alphanumericCharacterSet = {};
    public static final char[] decimalDigitCharacterSet = {};

    // Pairs of (first character, number of characters) describing the set's ranges.
    char[] ranges = new char[0];
    /**
     * When true, isCharInSet reports the complement of the ranges; the ranges themselves are left
     * untouched.
     */
    boolean inverted = false;

    public static PKCharacterSet alphanumericCharacterSet() {
        PKCharacterSet ret = new PKCharacterSet();
        ret.ranges = new char[alphanumericCharacterSet.length];
        System.arraycopy(alphanumericCharacterSet, 0, ret.ranges, 0, alphanumericCharacterSet.length);
        return ret;
    }

    public static PKCharacterSet characterSetWithCharactersInString(String str) {
        PKCharacterSet ret = new PKCharacterSet();
        ret.addCharactersInString(str);
        return ret;
    }

    public static PKCharacterSet decimalDigitCharacterSet() {
        PKCharacterSet ret = new PKCharacterSet();
        ret.ranges = new char[decimalDigitCharacterSet.length];
        System.arraycopy(decimalDigitCharacterSet, 0, ret.ranges, 0, decimalDigitCharacterSet.length);
        return ret;
    }

    public static PKCharacterSet nonBaseCharacterSet() {
        PKCharacterSet ret = new PKCharacterSet();
        ret.ranges = new char[nonBaseCharacterSet.length];
        System.arraycopy(nonBaseCharacterSet, 0, ret.ranges, 0, nonBaseCharacterSet.length);
        return ret;
    }

    /**
     * Appends one pair, reallocating the whole array on each call; location and length are cast to
     * char, so values above 65535 wrap.
     */
    public void addCharactersInRange(PKRange range) {
        char [] tmp = new char[this.ranges.length+2];
        System.arraycopy(this.ranges, 0, tmp, 0, this.ranges.length);
        int start = this.ranges.length;
        this.ranges = tmp;
        this.ranges[start] = (char)range.location;
        this.ranges[start+1] = (char)range.length;
    }

    public void addCharactersInString(String str) {
        // Reserves two slots per character up front, and each character becomes a range of count
        // 1, so "ab" appends 'a',1,'b',1; a repeated character is stored again, and a null string
        // throws before the try block.
        char [] tmp = new char[this.ranges.length+(str.length()*2)];
        System.arraycopy(this.ranges, 0, tmp, 0, this.ranges.length);
        int start = this.ranges.length;
        this.ranges = tmp;
        try {
            for (int i=0; i<str.length(); ++i) {
                char ch = str.charAt(i);
                this.ranges[start] = ch;
                this.ranges[start+1] = 1;
                start += 2;
            }
        } catch (Exception e) {
            Log.d(TAG, e.getLocalizedMessage(), e);
        }
    }

    public void invert(boolean invert) {
        this.inverted = invert;
    }

    /**
     * Works on a copy, so this set's inversion flag is unchanged.
     */
    public PKCharacterSet invertedSet() {
        PKCharacterSet ret = new PKCharacterSet(this);
        ret.invert(!this.inverted);
        return ret;
    }

    public boolean isCharInSet(char ch) {
        boolean ret = false;

        if (this.inverted) {
            for (int i=0; i<this.ranges.length; i+=2) {
                char start = this.ranges[i];
                char num = this.ranges[i+1];
                // With start 'a' (97) and num 3, this matches 97 to 99; start+num is computed as
                // an int, so it cannot wrap past the char range.
                if (ch >= start && ch < (start+num)) {
                    ret = true;
                    break;
                }
            }
            // With no ranges at all, an inverted set reports every character as a member.
            return !ret;
        } else {
            for (int i=0; i<this.ranges.length; i+=2) {
                char start = this.ranges[i];
                char num = this.ranges[i+1];
                if (ch >= start && ch < (start+num)) {
                    return true;
                }
            }
            return false;
        }
    }

    public PKCharacterSet() {
    }

    public PKCharacterSet(PKCharacterSet other) {
        // A null argument leaves an empty, non-inverted set.
        if (other != null) {
            this.ranges = new char[other.ranges.length];
            System.arraycopy(other.ranges, 0, this.ranges, 0, other.ranges.length);
            this.inverted = other.inverted;
        }
    }
}
