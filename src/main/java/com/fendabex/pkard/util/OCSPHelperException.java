/*
 * Checked exception OCSPHelper throws when a responder URL is not http.
 */
package com.fendabex.pkard.util;

public class OCSPHelperException extends Exception {
	
	public OCSPHelperException(String string) {
		super(string);
	}

}
