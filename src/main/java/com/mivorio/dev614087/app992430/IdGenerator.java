/*
 * Hands out request codes from one process-wide atomic counter, so the first call returns 1 and
 * concurrent callers still get distinct values.
 */
package com.mivorio.dev614087.app992430;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes that differ within the process, so that no PendingIntent replaces another.
 */
final class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    static int nextId() {
        return lastId.incrementAndGet();
    }
}
