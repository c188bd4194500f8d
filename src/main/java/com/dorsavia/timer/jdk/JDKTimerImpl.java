/*
 * Backs LLTimer with one java.util.Timer thread: each schedule call wraps the Runnable in a
 * JDKTask and hands its inner TimerTask to the JDK timer, while dispose cancels that timer once
 * and records it in a flag that isProperlyDisposed reads.
 */
package com.dorsavia.timer.jdk;

import com.dorsavia.timer.ll.LLTimer;
import com.dorsavia.timer.ll.Task;

import java.util.Date;
import java.util.Timer;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Wrapper for JDK timer.
 */
public class JDKTimerImpl implements LLTimer
{
  private final AtomicBoolean disposed = new AtomicBoolean();
  private final Timer timer;
  
  public JDKTimerImpl(String name)
  {
    timer = new Timer(name);
  }
  
  @Override
  public Task scheduleIn(Runnable r, long millis)
  {
    JDKTask task = new JDKTask(r);
    timer.schedule(task.task, millis);
    return task;
  }

  @Override
  public Task scheduleAt(Runnable r, long expiryMillis)
  {
    JDKTask task = new JDKTask(r);
    timer.schedule(task.task, new Date(expiryMillis));
    return task;
  }

  @Override
  public Task schedulePeriodic(Runnable r, long expiryMillis, long period)
  {
    JDKTask task = new JDKTask(r);
    // Converts the absolute expiry to a delay, clamped at zero because the JDK timer rejects
    // negative delays; an expiry 500 ms in the past starts at once.
    timer.schedule(task.task, Math.max(0, expiryMillis - System.currentTimeMillis()), period);
    return task;
  }

  @Override
  public Task schedulePeriodic(Runnable r, long period)
  {
    JDKTask task = new JDKTask(r);
    timer.schedule(task.task, period, period);
    return task;
  }

  @Override
  public Task scheduleAtFixedRate(Runnable r, long initialDelay, long period, TimeUnit unit)
  {
    JDKTask task = new JDKTask(r);
    timer.scheduleAtFixedRate(task.task, unit.toMillis(initialDelay), unit.toMillis(period));
    return task;
  }

  @Override
  public boolean isProperlyDisposed()
  {
    return disposed.get();
  }

  @Override
  public boolean waitForPendingTasks(long timeoutMillis) {
    // Returns true at once without waiting for any scheduled TimerTask.
    return true;
  }
  
  @Override
  public void purge()
  {
    timer.purge();
  }
  
  @Override
  public void dispose() throws Exception
  {
    // compareAndSet lets only the first call cancel the timer.
    if (disposed.compareAndSet(false, true))
      timer.cancel();
  }

}
