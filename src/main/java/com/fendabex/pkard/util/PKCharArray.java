/*
 * Char-array holder: the empty constructor leaves it null, the size constructor fills with zero
 * chars, the array constructor keeps the reference.
 */
package com.fendabex.pkard.util;

public class PKCharArray {
	public char[] param;

    public PKCharArray() {

    }

    public PKCharArray(int size) {
        this.param = new char[size];
    }

    public PKCharArray(char[] param) {
        this.param = param;
    }
}
