/*
 * Hands out request codes from one process-wide atomic counter, so concurrent callers get distinct
 * codes.
 */
package com.miritix.kennyg;

import java.util.concurrent.atomic.AtomicInteger;

public final class RequestCodes {

    private static final AtomicInteger LAST = new AtomicInteger();

    private RequestCodes() {
    }

    /** A new request code, unique within the process (PendingIntents must not share one). */
    public static int next() {
        // The first code is 1; past Integer.MAX_VALUE the counter wraps to negative values.
        return LAST.incrementAndGet();
    }
}
