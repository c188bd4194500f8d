/*
 * Adapts a java.util.TimerTask to Task: the anonymous TimerTask runs the given Runnable, cancel
 * sets a local flag and cancels it, and the expiry is read back from the TimerTask's schedule.
 */
package com.dorsavia.timer.jdk;

import com.dorsavia.timer.ll.Task;

import java.util.TimerTask;

/**
 * JDK timer task wrapper.
 */
public class JDKTask implements Task
{
  final TimerTask task;
  private boolean cancelled;
  
  public JDKTask(final Runnable r)
  {
    task = new TimerTask() {

      @Override
      public void run()
      {
        r.run();
      }
    };
  }
  
  @Override
  public void cancel()
  {
    this.cancelled = true;
    task.cancel();
  }
  
  @Override
  public long getExpiry()
  {
    return task.scheduledExecutionTime();
  }

  @Override
  public boolean isCancelled()
  {
    return cancelled;
  }

  @Override
  public void dispose() throws Exception
  {
    cancel();
  }
}
