package com.fendabex.pkard.sdk;

/** The user's trust answer (2 once, 3 always, 4 blacklist, other reject); also a wait monitor. */
public class PKTrustDecision {
    /**
     * Starts at 0, so it reads as a reject until an answer is stored.
     */
    public int value = 0;
}
