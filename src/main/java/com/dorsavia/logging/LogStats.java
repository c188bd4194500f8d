/*
 * Thread-safe warning, error and stack-trace counters, exposed read-only over JMX through
 * LogStatsMBean. Logging registers one instance and increments it on behalf of AbstractLogger. The
 * counts only grow, since nothing here resets them.
 */
package com.dorsavia.logging;

import java.util.concurrent.atomic.AtomicInteger;

public class LogStats implements LogStatsMBean {

    private final AtomicInteger warns = new AtomicInteger();

    private final AtomicInteger errors = new AtomicInteger();

    private final AtomicInteger stacks = new AtomicInteger();

    @Override
    public int getWarnCount() {
        return warns.get();
    }

    @Override
    public int getErrorCount() {
        return errors.get();
    }

    @Override
    public int getStackTraceCount() {
        return stacks.get();
    }

    public void incrementWarnCount() {
        warns.incrementAndGet();
    }

    public void incrementErrorCount() {
        errors.incrementAndGet();
    }

    public void incrementStackTraceCount() {
        stacks.incrementAndGet();
    }
}
