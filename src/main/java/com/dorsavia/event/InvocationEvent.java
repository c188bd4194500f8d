package com.dorsavia.event;

/**
 * Runs a Runnable, records that it ran and what it threw, then wakes the threads waiting on this
 * event.
 */
public class InvocationEvent implements Runnable {
  private final Object source;
  private final Runnable runnable;
  private final boolean catchThrowables;
  private volatile boolean invoked;
  private volatile Throwable throwable;

  public InvocationEvent(Object source, Runnable runnable, boolean catchThrowables) {
    this.source = source;
    this.runnable = runnable;
    this.catchThrowables = catchThrowables;
  }

  @Override
  public void run() {
    try {
      runnable.run();
    } catch (Throwable t) {
      throwable = t;
      if (!catchThrowables)
        throw t;
    } finally {
      invoked = true;
      synchronized (this) {
        notifyAll();
      }
    }
  }

  public boolean isInvoked() {
    return invoked;
  }

  public Throwable getThrowable() {
    return throwable;
  }
}
