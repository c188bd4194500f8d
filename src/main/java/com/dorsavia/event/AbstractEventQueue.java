/*
 * Provides the posting, waiting, syncing and disposal logic shared by queues whose subclasses
 * supply execute(), the backing queue and the dispatch thread. A task is posted through execute.
 * invokeAndWait wraps the runnable in an InvocationEvent, posts it, and waits on the event's
 * monitor until it reports invoked, with an optional timeout. It then rethrows any throwable the
 * event captured, wrapped in InvocationTargetException. sync and callAndWait are built on these
 * calls. dispose sets the volatile disposed flag and posts a task that throws DisposedException,
 * which the dispatch loops shown here treat as the signal to exit.
 */
package com.dorsavia.event;

import com.dorsavia.TimeoutException;
import com.dorsavia.Warning;
import com.dorsavia.event.wrapper.RunnableWrapper;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.util.DisposedException;
import com.dorsavia.util.Empty;

import java.lang.reflect.InvocationTargetException;
import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

public abstract class AbstractEventQueue implements IEventQueue {

  private static final Log log = Logging.deferred(AbstractEventQueue.class);
  protected final String name;
  protected volatile boolean disposed;
  protected RunnableWrapper runnableWrapper;

  public AbstractEventQueue(String name) {
    this.name = name;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public void testInvokeLater(Runnable runnable) {
    // On the dispatch thread the runnable runs inline, ahead of any tasks already queued, instead
    // of being posted behind them.
    if (isDispatchThread())
      runnable.run();
    else
      invokeLater(runnable);
  }

  @Override
  public void testInvokeAndWait(Runnable runnable)
      throws InterruptedException, InvocationTargetException {
    testInvokeAndWait(0, runnable);
  }

  @Override
  public void testInvokeAndWait(long timeout, Runnable runnable)
      throws InterruptedException, InvocationTargetException {
    // Running inline on the dispatch thread is needed because invokeAndWait rejects that thread.
    if (isDispatchThread())
      runnable.run();
    else
      invokeAndWait(timeout, runnable);
  }

  @Override
  public void invokeLater(Runnable runnable) {
    execute(runnable);
  }

  @Override
  public void invokeAndWait(Runnable runnable)
      throws InterruptedException, InvocationTargetException {
    invokeAndWait(0, runnable);
  }
  
  @Override
  public void invokeAndWait(long timeout, Runnable runnable)
      throws InterruptedException, InvocationTargetException {
    // The dispatch thread would be waiting for a task that only it can run, so it would never
    // return.
    if (isDispatchThread())
      throw new RuntimeException("invokeAndWait() called from dispatch thread");
    if (isDisposed())
      throw new RuntimeException("Queue disposed: " + getName());
    
    InvocationEvent event = new InvocationEvent(this, runnable, true);
    // The event's monitor is held from posting until wait releases it, and the loop re-checks
    // isInvoked after every wakeup, so early or spurious wakeups do not end the wait.
    synchronized (event) {
      execute(event);
      // The deadline is used only when timeout is positive. For example, timeout 500 at time T
      // gives deadline T+500, and a wakeup at T+320 waits again for the remaining 180 ms.
      long deadline = System.currentTimeMillis() + timeout;
      while (!event.isInvoked()) {
        if (timeout > 0) {
          long remaining = deadline - System.currentTimeMillis();
          if (remaining <= 0)
            break;
          event.wait(remaining);
        } else {
          event.wait();
        }
      }
    }
    // With no timeout there is no check, so reaching this point means the event has run.
    if (timeout>0) {
      // A positive timeout can leave the loop through the break before the task ran. The event is
      // not removed from the queue, so it may still run after this exception.
      if (!event.isInvoked())
        throw new TimeoutException("Task not invoked after " + timeout + "ms");
    }
    // A non-null throwable is whatever the event captured while running the runnable on the
    // dispatch thread.
    Throwable t = event.getThrowable();
    if (t != null)
      throw new InvocationTargetException(t);
  }

  /**
   * Waits until all events on the queue has been dispatched.
   */
  @Override
  public void sync() {
    // A disposed queue returns at once, because invokeAndWait would throw on it.
    if (isDisposed())
      return;
    
    // On the dispatch thread, waiting would deadlock, so sync only logs a warning and returns
    // without waiting.
    if (isDispatchThread()) {
      log.warn("EventQueue.sync() called from dispatch thread.", new Warning());
    } else {
      try {
        // The empty runnable is queued behind everything posted before it, so its completion marks
        // those tasks as dispatched.
        invokeAndWait(Empty.RUNNABLE);
      } catch (Exception e) {
        throw new RuntimeException("Error while sync'ing queue " + e, e);
      }
    }
    
  }

  
  /** Invokes the specified callable and waits 
   * 
   * Warning: This methods waits for this queue unconditionally. Hence, there
   * is high risk of deadlocks. This method should be used sparsely!!!
   * 
   * @param callable The callable to execute
   * @param <V> The value type of the callable
   * @return The value of the callabe
   * @throws Exception if the callable threw an exception
   */
  public <V> V callAndWait(Callable<V> callable) throws Exception {
    // On the dispatch thread the callable runs directly, because queuing it and blocking on the
    // result would deadlock.
    if (isDispatchThread())
      return callable.call();

    FutureTask<V> fut = new FutureTask<V>(callable);
    testInvokeLater(fut);
    // get blocks with no timeout. An exception thrown by the callable arrives wrapped in an
    // ExecutionException.
    return fut.get();
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "-" + name;
  }

  @Override
  public boolean isDisposed() {
    return disposed;
  }

  protected abstract Queue<Runnable> getQueue();

  @Override
  public void dispose() {
    dispose(false);
  }

  public void dispose(boolean hard) {
    // Repeated calls are no-ops after the first one sets the flag.
    if (disposed)
      return;
    disposed = true;
    // A hard dispose drops all pending tasks, so the exit marker posted next is the first task to
    // be dispatched.
    if (hard && this.getQueue() != null)
      this.getQueue().clear();
    // The marker throws DisposedException when it is dispatched. In a soft dispose, tasks already
    // queued run before it.
    invokeLater(() -> {throw new DisposedException();});
    // The interrupt wakes a dispatch thread that is blocked waiting for the next task.
    if (hard && this.getDispatchThread() != null)
      this.getDispatchThread().interrupt();
  }

  /**
   * In EventQueue the wrapper decides which thread class createDispatchThread builds, so it must
   * be set before start or restart to take effect.
   */
  public void setRunnableWrapper(RunnableWrapper wrapper) {
    this.runnableWrapper = wrapper;
  }

}
