/*
 * A checked exception with the four usual constructors, each passing its message and cause
 * straight to Exception; serialVersionUID is fixed at 1.
 */
package com.fendabex.pkard.sdk;

public final class PKardDeviceRootedException extends Exception {
    private static final long serialVersionUID = 1L;

    public PKardDeviceRootedException() {
        super();
    }

    public PKardDeviceRootedException(String detailMessage) {
        super(detailMessage);
    }

    public PKardDeviceRootedException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public PKardDeviceRootedException(Throwable throwable) {
        super(throwable);
    }
}
