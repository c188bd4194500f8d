/*
 * Holds one task of LLTimerImpl: scheduling queues the task itself as a command, whose run inserts
 * it into the timer's priority queue on the timer thread, and the timer later calls shouldExecute
 * and execute. Cancellation only clears the runnable, so the queued task is skipped or purged, and
 * periodic tasks re-add themselves after each run.
 */
package com.dorsavia.timer.ll;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Timer task implementation.
 */
class LLTaskImpl implements Runnable, Task, Comparable<LLTaskImpl>
{
  private static final AtomicInteger COUNTER = new AtomicInteger();
  private final LLTimerImpl timer;
  private final int id;
  private volatile Runnable runnable;
  long expiryMillis;
  private final long period;
  
  /**
   * A new timer task with the given runnable and expiry and period.
   */
  public LLTaskImpl (LLTimerImpl timer, Runnable r, long expiryMillis, long period) 
  {
    if (r == null)
    {
      throw new NullPointerException("LLTimer task Runnable cannot be null.");
    }
    // The increasing id breaks ties in compareTo, so tasks with equal expiry run in creation
    // order.
    this.id = COUNTER.incrementAndGet();
    this.timer = timer;
    this.runnable = r;
    this.expiryMillis = expiryMillis;
    this.period = period;
  }

  public Runnable getScheduleTask () 
  {
    return this;
  }
    
  @Override
  public void run()
  {
    timer.addTask(this);
  }

  /**
   * Same as dispose.
   */
  public void cancel() {
    dispose ();
  }
  
  @Override
  public void dispose () 
  {
    this.runnable = null;
  }
  
  @Override
  public int compareTo(LLTaskImpl o)
  {
    if (expiryMillis == o.expiryMillis)
    {
      return id - o.id;
    } else
    {
      return (expiryMillis < o.expiryMillis) ? -1 : 1;
    }
  }

  public void execute ()
  {
    // Reads the volatile field once, so a concurrent dispose cannot null it between the check and
    // the call.
    Runnable r = runnable;
    if (r != null)
    {
      r.run ();
      if (period > 0) 
      {
        // Next expiry counts from the end of this run: period 100 and a run ending at 1030 gives
        // 1130.
        expiryMillis = timer.time.currentTimeMillis() + period;
        timer.addTask(this);
      }
    }
  }

  public long getExpiry()
  {
    return expiryMillis;
  }
  
  public boolean shouldExecute()
  {    
    return timer.time.currentTimeMillis() >= this.expiryMillis;
  }
  
  public boolean isDisposed() 
  {
    return runnable == null;
  }

  @Override
  public boolean isCancelled()
  {
    return isDisposed();
  }
  
  @Override
  public String toString()
  {
    StringBuilder sb = new StringBuilder("LLTaskImpl[id=").append(id).
      append(", expiry=").append(expiryMillis);
    
    if (period > 0)
      sb.append(", period=").append(period);
    
    sb.append(", runnable=").append(runnable);
    if (isDisposed())
    {
      sb.append(" *DISPOSED*");
    }
    sb.append("]");
    return sb.toString();
  }
}
