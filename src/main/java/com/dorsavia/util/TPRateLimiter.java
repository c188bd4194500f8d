/*
 * Allows at most nbOps operations per sliding window by keeping the timestamps of the last nbOps
 * operations in a ring buffer. counter indexes the oldest slot, which op overwrites before
 * advancing. availableOps, sleep and remainingTime compare slots against now from the
 * TimeProvider, in nanoseconds. Nothing is synchronized.
 */
package com.dorsavia.util;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/**
 * Simple rate limiter class.
 * 
 */
public class TPRateLimiter implements RateLimiter {

  // Configuration
  private final int nbOps;
  private final long period;

  // Internal state
  private int counter;
  /**
   * One nanosecond timestamp per allowed operation; every slot starts at 0 until first written.
   */
  private final long[] time;

  private final TimeProvider timeProvider;

  public TPRateLimiter(int nbOps, long period, TimeProvider timeProvider) {
    this(nbOps, period, TimeUnit.MILLISECONDS, timeProvider);
  }

  public TPRateLimiter(int nbOps, long period, TimeUnit unit, TimeProvider timeProvider) {
    if (nbOps <= 0)
      throw new IllegalStateException("nbOps (number of operations allowed per period) must be a strictly positive number, received " + nbOps);
    if (period <= 0)
      throw new IllegalStateException("period (throttling window length) must be a strictly positive number, received " + period);
    this.nbOps = nbOps;
    // Stored in nanoseconds to match now().
    this.period = unit.toNanos(period);
    this.timeProvider = timeProvider;
    this.time = new long[nbOps];
  }

  @Override
  public void op() {
    time[counter % nbOps] = now();
    counter = (counter + 1) % nbOps;
  }

  @Override
  public void op(int N) {
    if (N < 0 || N > nbOps)
      throw new IllegalArgumentException(N + " not in [0, " + nbOps + "]");
    long now = now();
    for (int i = 0; i < N; i++)
      time[(counter + i) % nbOps] = now;
    counter = (counter + N) % nbOps;
  }

  @Override
  public int availableOps() {
    return availableOps(nbOps);
  }

  /**
   * Counts free slots from the oldest and stops at the first one still inside the window. Example:
   * 3 ops per 1000 ms, ops at 0, 100 and 200 ms, now 1050 ms. The 0 slot is 1050 old and free; the
   * 100 slot is 950 old, so the result is 1.
   */
  @Override
  public int availableOps(int max) {
    int available = 0;
    int nbOps = Math.min(max, this.nbOps);
    long now = now();
    for (int i = 0; i < nbOps; i++)
      if (now - time[(counter + i) % this.nbOps] < period)
        break;
      else
        available++;
    return available;
  }

  @Override
  public void sleep(int N) throws InterruptedException {
    if (N < 0 || N > nbOps)
      throw new IllegalArgumentException(N + " not in [0, " + nbOps + "]");
    // Takes the latest of the N oldest timestamps and waits until it is period old, so all N slots
    // are free.
    long date = 0;
    for (int i = 0; i < N; i++) {
      long tm = time[(counter + i) % nbOps];
      // protect against time regression
      if (tm > date)
        date = tm;
    }
    date += period;
    long now = now();
    if (now < date)
      park(date - now);
  }

  protected void park(long timeout) throws InterruptedException {
    timeProvider.sleepNanos(timeout);
  }

  @Override
  public void sleep() throws InterruptedException {
    long delta = now() - time[counter % nbOps];
    // A delta exactly equal to period still parks, for the 1 ns minimum.
    if (delta <= period)
      // 1ns is minimum sleep time
      park(Math.max(period - delta, 1));
  }

  @Override
  public TPRateLimiter changeRate(int nbOps, long period) {
    // Copies the capa most recent timestamps, oldest first, into slots 0 to capa-1 and points
    // counter at slot capa. Example: 4 slots with counter 1 shrinking to 2 copies old slots 3 then
    // 0. The period is read as milliseconds.
    int capa = Math.min(this.nbOps, nbOps);
    TPRateLimiter res = new TPRateLimiter(nbOps, period, TimeUnit.MILLISECONDS, timeProvider);
    for (int i = 0; i < capa; i++)
      res.time[i] = time[(this.nbOps + counter - capa + i) % this.nbOps];
    res.counter = capa;
    return res;
  }

  public long now() {
    return timeProvider.nanoTime();
  }

  @Override
  public long remainingTime(TimeUnit unit) {
    long delta = now() - time[counter % nbOps];
    if (delta < period)
      return unit.convert(period - delta, TimeUnit.NANOSECONDS);
    return 0;
  }

  /**
   * Remove all data as if all tokens had been consumed
   */
  public void consumeAll() {
    // Stamps every slot with now, so no operation is available for a full period.
    Arrays.fill(time, now());
    counter = 0;
  }

  @Override
  public String toString() {
    return nbOps + " ops/" + TimeHelper.NANOSECONDS.humanize(period);
  }
}
