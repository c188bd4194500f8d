package com.dorsavia.timer.ll;

import com.dorsavia.Warning;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.util.Dispose;
import com.dorsavia.util.TimeProvider;
import com.dorsavia.util.TimeUtils;

import java.util.PriorityQueue;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Lightweight timer. All tasks run on a single daemon thread, which checks
 * for expired tasks and then sleeps for the configured precision.
 */
class LLTimerImpl implements LLTimer, Runnable
{
  /**
   * Instance log. 
   */
  final Log log;

  /**
   * A kill-switch for the main loop.
   */
  private static final Runnable KILL_SWITCH = new Runnable() {
    // Recognized by identity in run; its body is never called.
    @Override
    public void run()
    {
      // Point of no practical interest.
    }
  };

  /**
   * A queue of tasks to be added or scheduled.
   */
  private final Queue<Runnable> todo = new ConcurrentLinkedQueue<>();

  /**
   * A sorted list of tasks to be executed.
   */
  private final PriorityQueue<LLTaskImpl> tasks = new PriorityQueue<>(512);

  /** Name of this timer instance. */
  private final String name;

  /** Precision in milliseconds. */
  private final long precisionMillis;

  /** Underlying time provider for the timer. */
  final TimeProvider time;

  /** Instance counter. */
  private static int counter;

  /** Timer main loop. */
  private Thread thread;

  /** Disposed? */
  private final AtomicBoolean disposed = new AtomicBoolean();

  /**
   * An instance of the timer with the given millisecond precision.
   * 
   * @param name
   *          name associated with this timer
   * @param precisionMillis
   *          the precision in milliseconds
   * @param tp
   *          time provider source
   */
  LLTimerImpl(String name, long precisionMillis, TimeProvider tp)
  {
    // The counter suffix keeps apart the names of timers built with the same name.
    this.name = "Timer-ll-" + name + "-" + (counter++);
    this.precisionMillis = precisionMillis;
    this.time = tp;
    this.log = Logging.get(LLTimerImpl.class, name);
  }

  /**
   * Starts the timer. It will spawn a new timer thread.
   */
  public synchronized void start()
  {
    if (thread == null)
    {
      if (log.isDebugEnabled())
        log.debug("Create timer thread %s", name);
      thread = new Thread(this, name);
      // Daemon, so an undisposed timer does not keep the JVM running.
      thread.setDaemon(true);
      thread.start();
    }
  }

  /** {@inheritDoc} */
  @Override
  public Task scheduleIn(Runnable r, long millis)
  {
    final LLTaskImpl task = new LLTaskImpl(this, r, time.currentTimeMillis()+millis, 0);
    todo.offer(task.getScheduleTask());
    return task;
  }

  /** {@inheritDoc} */
  @Override
  public Task scheduleAt(Runnable r, long expiryMillis)
  {
    final LLTaskImpl task = new LLTaskImpl(this, r, expiryMillis, 0);
    todo.offer(task.getScheduleTask());
    return task;
  }

  /**
   * Catch bugs -- periods below precision cannot be kept by this timer.
   * this method should only be asserted.
   */
  private boolean warnPeriodBelowPrecision(long period, Runnable r) {
    // Called only inside an assert, so it runs only with assertions enabled. Returning true keeps
    // the assert from failing.
    if (period < precisionMillis) {
      log.warn(new Warning(), "%s timer precision is %dms, task %s cannot be executed every %dms.",
          this.name, this.precisionMillis,
          r, period);
    }

    return true;
  }

  /** {@inheritDoc} */
  @Override
  public Task schedulePeriodic(Runnable r, long expiryMillis, long period)
  {
    assert warnPeriodBelowPrecision(period, r);
    final LLTaskImpl task = new LLTaskImpl(this, r, expiryMillis, period);
    todo.offer(task.getScheduleTask());
    return task;
  }

  /**
   * Schedules a periodic task, first executed after one period.
   */
  @Override
  public Task schedulePeriodic(Runnable r, long period) {
    return schedulePeriodic(r, time.currentTimeMillis() + period, period);
  }

  /** {@inheritDoc} */
  @Override
  public Task scheduleAtFixedRate(Runnable r, long initialDelay, long periodMs, TimeUnit unit)
  {
    return schedulePeriodic(r, time.currentTimeMillis() + unit.toMillis(initialDelay), unit.toMillis(periodMs));
  }

  // --------------------------------------------------------------------------
  // Task handling.
  // --------------------------------------------------------------------------

  /**
   * Adds task in {@link #tasks}; only to be called from the timer thread.
   */
  void addTask(LLTaskImpl task)
  {
    assert thread == Thread.currentThread();
    tasks.add(task);
  }

  /** {@inheritDoc} */
  @Override
  public void dispose() throws Exception
  {
    if (disposed.compareAndSet(false, true))
    {
      // The kill switch is queued behind commands already offered, which run first. The interrupt
      // cuts the current sleep short, and the join waits at most one sleep plus 100 ms.
      todo.offer(KILL_SWITCH);
      thread.interrupt();
      thread.join(precisionMillis + 100);
    }
  }

  /**
   * The actual disposal originates from within this timer's thread, so there
   * will be no concurrent modification risk.
   */
  private void dispose0()
  {
    assert thread == Thread.currentThread();
    todo.clear();
    tasks.clear();
    Dispose.DISPOSE_LOG.info("Timer disposed: %s", name);
  }

  /**
   * Runs this timer.
   */
  @Override
  public void run()
  {
    while (true)
    {
      // Run each queued command once. These add tasks to the queue.
      // Do not wait at any time here.
      Runnable command;
      // All queued commands run before timed tasks, so a task scheduled with a past expiry
      // executes in the same pass.
      while ((command = todo.poll()) != null)
      {
        if (command == KILL_SWITCH)
        {
          // Shutting down.
          dispose0();
          return;
        } else
        {
          command.run();
        }
      }

      // Then, process timed events.
      try
      {
        LLTaskImpl task;
        while ((task = tasks.peek()) != null)
        {
          // Cancelled tasks are dropped lazily when they reach the head.
          if (task.isDisposed())
          {
            tasks.poll();
          } else if (task.shouldExecute())
          {
            final LLTaskImpl polled = tasks.poll();
            if (polled == task)
            {
              // A periodic task re-adds itself with a later expiry, so the loop ends once the head
              // lies in the future.
              task.execute();
            } else
            {
              if (polled != null)
                tasks.offer(polled);
            }
          } else
          {
            break;
          }
        }
      } catch (Throwable t)
      {
        // One failing task ends this pass; the remaining expired tasks run after the next sleep.
        log.error(t);
      }

      // And wait before the next command.
      try
      {
        // Tasks run up to precisionMillis late.
        time.sleep(precisionMillis);
      } catch (InterruptedException e)
      {
      }
    }
  }

  /**
   * Called to verify if proper dispose procedure has taken place. The
   * implementation must not generate any exceptions.
   */
  @Override
  public boolean isProperlyDisposed()
  {
    // False while start was never called.
    return disposed.get() && thread != null && !thread.isAlive();
  }

  /**
   * Waits for pending tasks to complete.
   */
  @Override
  public boolean waitForPendingTasks(long timeoutMillis)
  {
    final long stop = time.currentTimeMillis() + timeoutMillis;
    while (time.currentTimeMillis() < stop)
    {
      // A periodic task always stays queued, so while one is scheduled this returns false at the
      // timeout. The task being executed has already been polled and is not counted.
      if (todo.isEmpty() && tasks.isEmpty())
        return true;
      // Sleeps on the real clock while the deadline is read from the time provider.
      TimeUtils.sleep(1);
    }
    return false;
  }

  @Override
  public String toString()
  {
    return name;
  }

  /**
   * Returns the number of scheduled tasks.
   */
  public int size ()
  {
    return tasks.size();
  }

  /**
   * Removes all cancelled tasks from this timer's queue.
   */
  @Override
  public void purge()
  {
    // Called from another thread, the purge is deferred to the timer thread and has not happened
    // when this returns.
    if (thread != Thread.currentThread())
    {
      // the queue may only be modified by the timer thread, so run
      // the purge there.
      scheduleIn(this::purge, 0);
      return;
    }

    int initialSize = tasks.size();
    tasks.removeIf(LLTaskImpl::isDisposed);

    if (log.isDebugEnabled())
    {
      int newSize = tasks.size();
      log.debug("%s purged %d expired tasks, %d remaining", this, initialSize - newSize, newSize);
    }
  }

  /** {@link TimeProvider} source for the timer. */
  @Override
  public TimeProvider getTimeProvider()
  {
    return time;
  }
}
