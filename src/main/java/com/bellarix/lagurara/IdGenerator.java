/*
 * Hands out ints from one shared atomic counter, so concurrent callers in one process get
 * distinct, increasing values.
 */
package com.bellarix.lagurara;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Increasing ids (PendingIntent request codes), seeded from the clock in seconds so that a
 * restarted process does not hand out the codes of the last one again.
 */
public final class IdGenerator {

    private static final AtomicInteger NEXT = new AtomicInteger((int) (System.currentTimeMillis() / 1000L));

    private IdGenerator() {}

    public static int next() {
        return NEXT.incrementAndGet();
    }
}
