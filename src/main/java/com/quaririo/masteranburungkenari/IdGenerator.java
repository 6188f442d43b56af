/*
 * Hands out increasing int request codes from one shared atomic counter, seeded with the current
 * time in seconds when the class loads, so concurrent callers in one process get distinct codes.
 */
package com.quaririo.masteranburungkenari;

import java.util.concurrent.atomic.AtomicInteger;

/** Fresh request codes for PendingIntents. */
public final class IdGenerator {
    // Seeded from the clock so codes differ from those of PendingIntents left by an earlier process.
    private static final AtomicInteger nextId = new AtomicInteger((int) (System.currentTimeMillis() / 1000));

    private IdGenerator() {
    }

    public static int next() {
        return nextId.getAndIncrement();
    }
}
