package com.dorsavia.timer.ll;

import com.dorsavia.util.Disposeable;

/**
 * A scheduled task.
 */
public interface Task extends Disposeable
{
  /** Cancel this task and dispose it. */
  public void cancel();

  /**
   * At which time this event should be executed (or is executed).
   */
  public long getExpiry();

  /**
   * @return {@code true} if this task was cancelled.
   */
  public boolean isCancelled();
}
