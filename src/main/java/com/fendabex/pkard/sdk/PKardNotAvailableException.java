/*
 * A checked exception with the four usual constructors, each passing its message and cause
 * straight to Exception, and a fixed serialVersionUID.
 */
package com.fendabex.pkard.sdk;

public class PKardNotAvailableException extends Exception {
    private static final long serialVersionUID = 1396658594485450622L;

    public PKardNotAvailableException() {
        super();
    }

    public PKardNotAvailableException(String detailMessage) {
        super(detailMessage);
    }

    public PKardNotAvailableException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public PKardNotAvailableException(Throwable throwable) {
        super(throwable);
    }
}
