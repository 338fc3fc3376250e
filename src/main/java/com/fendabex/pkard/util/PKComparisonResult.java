/*
 * Three-way comparison outcome, each constant carrying the integer -1, 0 or 1.
 */
package com.fendabex.pkard.util;

public enum PKComparisonResult {
    PKOrderedAscending(-1),
    PKOrderedSame(0),
    PKOrderedDescending(1);

    private int value;

    PKComparisonResult(int value) { this.value = value; }
    public int getValue() { return this.value; }
}
