package com.mivorio.dev603083.app689680;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents. The PendingIntents are made with flags 0, so each
 * needs its own code, or an earlier one with other extras would be returned instead.
 */
public final class RequestCodes {
    // Seeded from the clock so that codes of a new process do not meet those still held from an
    // earlier one.
    private static final AtomicInteger nextCode = new AtomicInteger((int) (System.currentTimeMillis() / 1000));

    private RequestCodes() {
    }

    public static int next() {
        return nextCode.incrementAndGet();
    }
}
