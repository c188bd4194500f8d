package com.dorsavia.timer.ll;

import com.dorsavia.time.SystemClockTimeProvider;
import com.dorsavia.util.Disposeable;
import com.dorsavia.util.TimeProvider;

import java.util.concurrent.TimeUnit;

/**
 * A timer for scheduling execution of periodic or one-time tasks. Timers should 
 * be <em>disposed</em> using {@link #dispose()} when they are no longer required. 
 * <p>
 * There are alternatives to using this timer -- e.g. scheduled executors, 
 * JDK timer and similar. Select one best suited for your task and requirements.
 */
public interface LLTimer extends Disposeable 
{  
  /**
   * Schedules a Task to expire after the given delay.
   */
  public Task scheduleIn(Runnable r, long delayMillis);

  /**
   * Schedules a Task to expire at the given time.
   */
  public Task scheduleAt(Runnable r, long expiryMillis);

  /**
   * Schedules a Task to execute periodically, after the a given amount of 
   * time (expiry). Note that a timer has a precision, so periods below it
   * cannot be kept.
   * 
   * @param r
   * @param expiryMillis
   * @param period
   */
  public Task schedulePeriodic(Runnable r, long expiryMillis, long period);

  /**
   * Schedules a Task to execute periodically, first after one period.
   */
  public Task schedulePeriodic(Runnable r, long period);

  /**
   * Similar to {@link #schedulePeriodic(Runnable, long)} but invoked at fixed 
   * times.
   * 
   * @param r
   * @param init
   * @param delay
   * @param unit
   * @return handle scheduled task
   */
  public Task scheduleAtFixedRate(Runnable r, long init, long delay, TimeUnit unit);
  
  /**
   * Called to verify if proper dispose procedure has taken place. The implementation
   * must not generate any exceptions.
   */
  public boolean isProperlyDisposed();

  /**
   * Waits for all pending tasks to complete.
   */
  public boolean waitForPendingTasks(long timeoutMillis);

  /**
   * Removes all cancelled tasks.
   */
  public void purge(); 
  
  /**
   * Provided time provider for this timer.
   */
  public default TimeProvider getTimeProvider()
  {
    // Implementations without their own clock use the system clock; LLTimerImpl returns the
    // provider it was built with.
    return SystemClockTimeProvider.singleton;
  }
}
