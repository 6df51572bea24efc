/*
 * Hands out IDs from 1 up to 16777215 (24 bits), then wraps to 1; the compare-and-set loop retries
 * on contention, so concurrent callers get distinct values until the counter wraps.
 */
package com.elveRel.Data;

import java.util.concurrent.atomic.AtomicInteger;

public class IDGenerator {
    private static final AtomicInteger NextGeneratedId = new AtomicInteger(1);

    public static int generateViewId() {
        int result;
        int newValue;
        //at most 24 bits (mask is 0x00ffffff):
        final int mask = (1<<24) -1;
        do {
            result = NextGeneratedId.get();
            newValue = result + 1;
            if (newValue > mask) newValue = 1;
        } while (!NextGeneratedId.compareAndSet(result, newValue));
        return result;
    }
}
