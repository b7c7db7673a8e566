package com.garmevan.cakmade;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out increasing ids, used as PendingIntent request codes.
 */
public final class IdGenerator {
    /**
     * The first id handed out is 1001.
     */
    private static final AtomicInteger lastId = new AtomicInteger(1000);

    private IdGenerator() {
    }

    public static int nextId() {
        // Atomic, so two threads never get the same id.
        return lastId.incrementAndGet();
    }
}
