package com.fendabex.pkard.sdk;

/** The user's pick of a client certificate; also the monitor the chooser waits on. */
public class PKCertDecision {
    /**
     * -1 until a pick is made, the same value the chooser reports on cancel.
     */
    public int chosenIndex = -1;
}
