package com.dorsavia.util;

import java.util.concurrent.TimeUnit;

/**
 * Throttles operations; the sleep variants can block, so they declare InterruptedException.
 */
public interface RateLimiter {

    public void op();

    public void sleep() throws InterruptedException;

    public void op(int nbOps);

    public void sleep(int minOps) throws InterruptedException;

    public int availableOps();

    /**
     * @param minOps Minimum number of ops requested
     */
    public int availableOps(int minOps);

    /**
     * Allows updating the rate at runtime.
     */
    public RateLimiter changeRate(int limit, long time);

    /**
     * Returns the estimated time, in the given unit, before the next reset of the rate limit.
     */
    public long remainingTime(TimeUnit unit);
}
