package com.mivorio.dev546104.app957956;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents, a different one on each call, so that a new
 * PendingIntent never reuses one made earlier with other extras.
 */
public final class IdGenerator {

    /** Starts from the clock, so codes also differ from those of an earlier run of the app. */
    private static final AtomicInteger lastId = new AtomicInteger((int) (System.currentTimeMillis() / 1000L));

    private IdGenerator() {
    }

    public static int next() {
        // Atomic, so two threads calling at once still get different codes.
        return lastId.incrementAndGet();
    }
}
