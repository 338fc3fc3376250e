/*
 * Enumerates absolute and relative seek modes, each carrying a fixed byte code.
 */
package com.fendabex.pkard.util;

public enum SeekPosition
{
	kSeekAbsolute((byte)0),
	kSeekRelative((byte)1);
	
	private byte value;    
	private SeekPosition(byte value) {
		this.value = value;
	}

	public byte getValue() {
		return value;
	}
}
