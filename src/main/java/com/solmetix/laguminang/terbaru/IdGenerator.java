/*
 * One process-wide AtomicInteger starting at 1; getAndIncrement gives 1, 2, 3 and so on, without
 * repeats across threads.
 */
package com.solmetix.laguminang.terbaru;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes, a new one on each call, so PendingIntents made for different requests stay apart.
 */
public final class IdGenerator {
    private static final AtomicInteger next = new AtomicInteger(1);

    private IdGenerator() {
    }

    public static int nextId() {
        return next.getAndIncrement();
    }
}
