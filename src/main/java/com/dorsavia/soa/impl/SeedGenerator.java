/*
 * Produces long seeds from a per-instance call counter and coarse wall-clock time.
 */
package com.dorsavia.soa.impl;

import java.util.concurrent.atomic.AtomicLong;

public class SeedGenerator {
    private final AtomicLong startCounter = new AtomicLong();
    public long generateSeed() {
        // The first call puts 1 << 22 = 4194304 in the counter bits. The counter repeats after
        // 1024 calls, and the time part advances once every 7518 ms.
        return ((startCounter.incrementAndGet() & 0x3ff) << 22) | ((System.currentTimeMillis() / 7518) & 0x3fffff); // 22 bits of time + 10 bits counter
    }
}
