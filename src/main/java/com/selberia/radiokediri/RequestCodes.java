/*
 * Gives out increasing request codes from one atomic counter, so calls from any thread never share
 * a code.
 */
package com.selberia.radiokediri;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for pending intents, a new one on each call.
 */
public final class RequestCodes {
    private static final AtomicInteger counter = new AtomicInteger(1000);

    private RequestCodes() {
    }

    public static int next() {
        // The first call returns 1001.
        return counter.incrementAndGet();
    }
}
