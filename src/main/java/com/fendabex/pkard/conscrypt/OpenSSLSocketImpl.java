package com.fendabex.pkard.conscrypt;

import javax.net.ssl.SSLSocket;

/** An SSL socket that knows the host name it was opened for. */
public abstract class OpenSSLSocketImpl extends SSLSocket {
    /**
     * Fixed at construction; it can be null if the subclass passes null.
     */
    private final String hostname;

    protected OpenSSLSocketImpl(String hostname) {
        this.hostname = hostname;
    }

    public String getHostname() {
        return hostname;
    }
}
