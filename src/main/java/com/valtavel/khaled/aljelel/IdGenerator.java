package com.valtavel.khaled.aljelel;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes that are unique while the process lives, so that no two PendingIntents
 * created here match each other.
 */
public final class IdGenerator {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    /**
     * @return A code that no earlier call returned
     */
    public static int next() {
        return NEXT_ID.getAndIncrement();
    }
}
