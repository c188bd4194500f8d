package com.dorsavia.timer;

import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.timer.ll.LLTimer;
import com.dorsavia.util.DisposedException;
import com.dorsavia.util.IntArray;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * A timer for scheduling execution of periodic or one-time tasks. Tasks are
 * grouped into batches by time slot and run on a single timer thread.
 * 
 * @see Task
 */
public class Timer implements LLTimer {
        private static final Log log = Logging.get(Timer.class);

	/**
	 * Hashtable rejects null keys, so a null registration key is stored under this sentinel
	 * instead.
	 */
	private static final Object NULL_KEY = new Object();

	/**
	 * Registry of instances created by getInstance; the public constructors never add to it.
	 */
	private static Map<Object, Timer> instances = new Hashtable<Object, Timer>();

	/**
	 * The power of 2 giving the size of a time slot in milliseconds.
	 */
	private final int resolutionPower;

	/**
	 * The precision of the timer in time slots. A task joins an existing batch
	 * when its slot is at most this far away from the batch's slot. Raising
	 * this value lowers the CPU usage at the cost of precision.
	 */
	private final int precision;

	/**
	 * The lock.
	 */
	private final Object LOCK = new Object();

	/**
	 * The registration key under which the current instance is shared, or
	 * {@code null}.
	 */
	private final Object sharedKey;

	/**
	 * The indicator if the thread is still running.
	 */
	private volatile boolean running = true;

	/**
	 * The reference time for the time slots in milliseconds from the epoch.
	 */
	private long startTimeMillis;

	/**
	 * A sorted list of relative times. The relative time is the time relative
	 * to {@link #startTimeMillis} divided by the time unit and should at all
	 * times have the same length as list {@link #batches} below.
	 */
	private final IntArray tasks = new IntArray();

	/**
	 * A list of batches. Each batch is related to the corresponding entry in
	 * the {@link #tasks} list.
	 */
	private final ArrayList<Batch> batches = new ArrayList<Batch>();

	/**
	 * The thread which processes the batches.
	 */
	private final TimerThread thread;

	/**
	 * Creates a new timer with a resolution of 64 ms and a precision of 1 time
	 * slot. Normally use the {@link #getInstance()} method.
	 * 
	 * @deprecated
	 */
	@Deprecated
	public Timer() {
		// A null key means this instance is never registered, so destroy leaves the registry
		// alone.
		this(null, 64, 1);
	}

	/**
	 * Creates a named Timer.
	 * @param name
	 */
	public Timer(String name) {
	  this (null, 64, 1);
	  thread.setName("Timer-" + name);
	}
	
	/**
	 * Creates a new timer. Note that the resolution must be a power of 2.
	 * 
	 * @param resolution
	 *            the resolution in milliseconds
	 * @param precision
	 *            the precision in time slots
	 * @deprecated
	 */
	@Deprecated
	public Timer(long resolution, int precision) {
		this(null, resolution, precision);
	}

	/**
	 * Creates a new timer registering this instance under the given key.
	 * 
	 * @param key
	 *            the registration key
	 * @param resolution
	 *            the resolution in milliseconds
	 * @param precision
	 *            the precision in time slots
	 */
	private Timer(Object key, long resolution, int precision) {
		this.sharedKey = key;
		if (resolution < 1)
			throw new IllegalArgumentException("Invalid resolution: " + resolution);
		// Rounds log2 of the resolution: 64 gives 6, a 64 ms slot. 100 gives 7, and the check
		// below rejects it because 1 << 7 is 128.
		this.resolutionPower = (int) Math
				.round((Math.log(resolution) / Math.log(2)));

		// check if resolution is a power of 2
		if ((1 << resolutionPower) != resolution)
			throw new IllegalArgumentException(
					"Time unit must be a power of 2.");
		if (precision <= 0)
			throw new IllegalArgumentException("Invalid precision: " + precision);
		// Slot 0 starts here. The timer thread moves this reference forward whenever the batch
		// list is empty.
		this.startTimeMillis = System.currentTimeMillis();
		this.precision = precision;
		// The thread starts here, so constructors that rename it do so after it is already
		// running.
		this.thread = new TimerThread("Timer");
		this.thread.start();
	}

	/**
	 * Returns a shared timer instance. Timer instances are shared by the default
	 * key.
	 * @deprecated
	 * @see #getInstance(Object)
	 * @return the shared default Timer instance.
	 */
	@Deprecated
	public final static Timer getInstance() {
		return getInstance(null);
	}

	/**
	 * Returns a shared instance of timer for the given registration key.
	 * @deprecated
	 * @param key
	 *            registration key
	 * @return a timer instance (new or shared)
	 */
	@Deprecated
	public final static Timer getInstance(Object key) {
		return getInstance(key, 64, 1);
	}

	/**
	 * Returns a shared instance of timer for the given registration key.
	 * @deprecated
	 * @param key
	 *            registration key
	 * @param resolution
	 *            the resolution in milliseconds
	 * @param precision
	 *            the precision in time slots
	 */
	@Deprecated
	public final static Timer getInstance(Object key, long resolution,
			int precision) {
		key = key == null ? NULL_KEY : key;
		synchronized (instances) {
		Timer b = instances.get(key);
		if (b == null) {
			b = new Timer(key, resolution, precision);
			// The default instance keeps NULL_KEY as its sharedKey, so destroy also unregisters
			// it.
			if (key != NULL_KEY) {
				b.thread.setName("Timer[" + key + "]");
			} else {
				b.thread.setName("Timer[DEFAULT]");
			}
			instances.put(key, b);
		}
		return b;
		}
	}

	/**
	 * Terminates the timer and releases all resources allocated.
	 */
	public void destroy() {
		// Clearing under the same lock wakes the idle timer thread, which then sees running false
		// and ends. Later schedule calls throw DisposedException.
		synchronized (LOCK) {
			running = false;
			clear();
		}
		// sharedKey is null only for instances built through the public constructors, which were
		// never registered.
		if (sharedKey != null) {
			instances.remove(sharedKey);
		}
	}

	/**
	 * Waits for the pending tasks of all instances, up to the given timeout
	 * per instance.
	 * 
	 * @param timeoutMs
	 * @return {@code true} if no tasks are waiting or being executed.
	 */
	public static boolean waitForAllInstances(long timeoutMs) {
		boolean success = true;
		for (Timer t : getAllInstances()) {
			// The wait comes first so every instance is waited for even after one fails. The
			// timeout applies to each instance in turn, not to the whole call.
			success = t.waitForPendingTasks(timeoutMs) && success;
		}
		return success;
	}

	/**
	 * Returns all instances of timer which have been created globally.
	 * 
	 * @return a non-null array containing all instances
	 */
	public static Timer[] getAllInstances() {
		// A snapshot array, so instances registered or destroyed meanwhile do not disturb callers
		// iterating it.
		return instances.values().toArray(new Timer[0]);
	}

	/**
	 * Dumps pending tasks for all batches.
	 */
	public void dumpPendingTasks() {
		synchronized (LOCK) {
			for (Batch b : batches) {
				b.dumpPendingTasks(Logging.get(Timer.class));
			}
		}
	}

	/**
         * Waits for pending tasks to execute.
         * 
         * @param timeoutMillis
         * @return {@code true} if no pending tasks could be found.
         */
	@Override
	public boolean waitForPendingTasks(long timeoutMillis) {
		// The deadline is fixed once. Each pass waits only for what remains, so repeated wake-ups
		// do not extend it.
		long stop = System.currentTimeMillis() + timeoutMillis;
		synchronized (LOCK) {
			while (true) {
				boolean done = true;
				for (Batch b : batches) {
					if (!b.isDone()) {
						done = false;
					}
				}
				if (done) {
					return true;
				}
				long wait = stop - System.currentTimeMillis();
				if (wait <= 0)
					return false;
				try {
					// Waiting releases LOCK, so scheduling and the timer thread can proceed. An
					// interrupt counts as not done.
					LOCK.wait(wait);
				} catch (InterruptedException e) {
					return false;
				}
			}
		}
	}

	/**
	 * Removes all tasks.
	 */
	public void clear() {
		synchronized (LOCK) {
			this.batches.clear();
			this.tasks.clear();
			// Wakes the timer thread so it drops its wait for the former first batch.
			LOCK.notifyAll();
		}
	}

	/**
	 * Returns the maximum advance of the timer for scheduled events.
	 * 
	 * @return the maximum advance measured in milliseconds
	 */
	public long getMaxAdvance() {
		// Precision slots times the slot length: precision 1 with 64 ms slots gives 64 ms. A task
		// may run this much before its expiry because it can join an earlier batch.
		return precision << resolutionPower;
	}

	/**
	 * Sets up a new task to be run after the given delay in milliseconds. The
	 * task handler will be invoked from the timer thread.
	 * 
	 * @param delayMillis
	 *            the delay
	 * @param r the task, scheduled for the given time
	 */
	public Task scheduleIn(long delayMillis, Runnable r) {
		return scheduleAt(System.currentTimeMillis() + delayMillis, new Task(r));
	}

	/**
	 * Sets up a new task to be run periodically, first after one period. The
	 * task handler will be invoked from the timer thread.
	 * 
	 * @param delayMillis
	 *            the period
	 * @param r the runnable to run every delayMillis
	 */
	public Task schedulePeriodic(long delayMillis, Runnable r) {
		return scheduleAt(System.currentTimeMillis() + delayMillis,
				new Task(r), delayMillis);
	}

	// --------------------------------------------------------------------------
	// Delayed scheduling
	// --------------------------------------------------------------------------
	/**
	 * Schedules a Task to expire after the given delay.
	 * 
	 * @param delayMillis
	 * @param task
	 */
	public Task scheduleIn(long delayMillis, Task task) {
	  return scheduleAt(System.currentTimeMillis() + delayMillis, task);
	}
	
	/**
         * Schedules a Task to expire at the given timestamp.
         * 
         * @param timestamp
         * @param r the runnable to run at timestamp
         */
	public Task scheduleAt (long timestamp, Runnable r) {
	  return scheduleAt(timestamp, new Task(r));
	}

	/**
	 * Schedules a Task to expire at the given timestamp.
	 * 
	 * @param timestamp
	 * @param task runs once at timestamp
	 */
	public Task scheduleAt(long timestamp, Task task) {
		return scheduleAt(timestamp, task, 0);
	}

	/**
	 * Schedules a Task to expire at the given timestamp.
	 * 
	 * @param timestamp
	 * @param task
	 * @param period
	 */
	public Task scheduleAt(long timestamp, Task task, long period) {
	  if (task == null)
	    throw new NullPointerException("task == null");
		
	  if (task.isCancelled())
	    throw new IllegalStateException("task is cancelled");
	  
	  if (task.scheduled)
	    throw new IllegalStateException("task already scheduled");
	  
		// A period of zero or less leaves the task's existing period untouched.
		if (period > 0) {
			task.period = period;
		}

		// set new time
		task.setExpiry(timestamp);

		// find time slot under the lock, since the timer thread may move the start reference
		synchronized (LOCK) {
		long diff = timestamp - this.startTimeMillis;
		if (diff < 0)
			schedule0(0, task);
		else {
			diff >>= resolutionPower;
			// Slots are stored as int in the IntArray.
			if (diff > Integer.MAX_VALUE)
				throw new IllegalArgumentException("date is too far away");
			schedule0((int) diff, task);
		}
		}
		return task;
	}

	/**
	 * Schedules the task at a specific relative time slot.
	 * 
	 * @param time
	 *            the time slot
	 * @param task
	 *            the task
	 */
	private Task schedule0(int time, Task task) {
		synchronized (LOCK) {
			if (!running)
				throw new DisposedException("Timer has been destroyed");
			// tasks is sorted ascending and parallel to batches; both must always change together.
			int batch = -1, p = 0, len = tasks.length();
			// check if the task can be scheduled in an existing batch
			for (; p < len; p++) {
			        int current = tasks.get(p);
				// A slot within precision on either side joins that batch: with precision 1, slot
				// 15 joins a batch at 14, 15 or 16. The first match is the earliest such batch.
				if (time - current > precision) {
					/*
					 * no match yet and the current slot is still before the
					 * given time: continue
					 */
					continue;
				} else if (time - current >= -precision) {
					/*
					 * we have a hit. once a hit is found within the precision
					 * range, finish searching and use this batch
					 */
					batch = p;
					break;
				} else {
					/*
					 * no match and the current slot is already beyond the
					 * given time: stop now and use this position
					 */
					break;
				}
			}

			// batch found
			if (batch != -1) {
				/*
				 * task was scheduled in a batch. add it to this batch now.
				 */
				Batch b = batches.get(batch);
				b.add(task);
			} else {
				/*
				 * task did not match any batch. create a new one and add it at
				 * the current position.
				 */
				Batch b = new Batch(this, task);
				// Appending always notifies, because with an empty list the thread waits without a
				// timeout and nothing else would wake it.
				if (p == len) {
					this.tasks.add(time);
                                        this.batches.add(b);
					// wake up the thread
					LOCK.notifyAll();
				} else if (p < len) {
					this.tasks.insert(p, time, 1);
					this.batches.add(p, b);
					// if this is the new first task then wake up the thread
					if (p == 0)
						LOCK.notifyAll();
				}
			}
			return task;
		}
	}

	// --------------------------------------------------------------------------
	// Runnable implementation
	// --------------------------------------------------------------------------

	private class TimerThread extends Thread {

		public TimerThread(String name) {
			super(name);
		}

		@Override
		public void run() {
			while (running) {
			  try {
			    // find the next batch to execute
			    Batch b = null;
			    synchronized (LOCK) {
			      // no tasks? wait
			      while (running && tasks.length() == 0) {
			        // Resetting the reference is allowed only while no slot is stored, since every
			        // stored slot is relative to it. This keeps slot numbers small.
			        Timer.this.startTimeMillis = System
			            .currentTimeMillis();
			        try {
			          LOCK.wait();
			        } catch (InterruptedException e) {
			          /*
			           * ignored, the loop checks whether the timer is running
			           */
			        }
			      }
			      if (running) {
			        /*
			         * wait until the first event expires. when this time is changed
			         * (for inserting an even earlier event) the lock will be notified
			         * and this wait ends early.
			         */
			        int time = tasks.get(0);
			        // The cast comes before the shift so large slots do not overflow int: slot 15
			        // with 64 ms slots is 960 ms after the start.
			        long delay = ( ((long)time) << resolutionPower)
			            + startTimeMillis - System.currentTimeMillis();
			        if (delay <= 0) {
			          // Removed from both parallel lists together. The batch then runs outside the
			          // lock and is no longer seen by waitForPendingTasks.
			          b = batches.remove(0);
                                  tasks.remove(0);
			        } else {
			          try {
			            LOCK.wait(delay);
			          } catch (InterruptedException e) {
			            /*
                                     * either way this non-busy loop will be
                                     * restarted.
                                     */
			          }
			        }
			      }
			    }
			    // if we wake up in the synchronized block we may have to run
			    // this task. do so outside the block to prevent deadlocks and
			    // delays
			    if (b != null) {
                                b.invoke();
                            }
			  } catch(Throwable e) {
			    Logging.get(Timer.class).error(e);
			  }
			}
		}
	}

	public void invokeLater (Runnable runnable) {
	  // Timestamp 0 lies before the start, so the task lands in slot 0 and runs on the next pass.
	  this.scheduleAt(0, runnable);
	}

  /**
   * LLTimer takes the runnable first; these adapters reorder the arguments for the older methods.
   */
  @Override
  public com.dorsavia.timer.ll.Task scheduleIn(Runnable r, long timeoutInMillis)
  {
    return scheduleIn (timeoutInMillis, r);
  }

  @Override
  public com.dorsavia.timer.ll.Task scheduleAt(Runnable r, long timestampMillis)
  {
    return scheduleAt (timestampMillis, r);
  }

  @Override
  public com.dorsavia.timer.ll.Task schedulePeriodic(Runnable r, long firstTimestampMillis,
    long periodInMillis)
  {
    return scheduleAt (firstTimestampMillis, new Task(r), periodInMillis);
  }

  @Override
  public com.dorsavia.timer.ll.Task schedulePeriodic(Runnable r, long periodMillis)
  {
    return schedulePeriodic(periodMillis, r);
  }

  @Override
  public boolean isProperlyDisposed()
  {
    synchronized(LOCK)
    {
      return !running && (thread == null || !thread.isAlive());
    }
  }

  @Override
  public String toString()
  {
    final TimerThread thread = this.thread;
    if (thread != null) return thread.getName();
    return super.toString(); 
  }

  @Override
  public com.dorsavia.timer.ll.Task scheduleAtFixedRate(Runnable r, long firstTime,
    long delay, TimeUnit unit)
  {
    // firstTime is a delay from now, converted with unit like the period.
    return schedulePeriodic(r, System.currentTimeMillis() +
      unit.toMillis(firstTime), unit.toMillis(delay));
  }

  /**
   * Dispose operation. Calls {@link #destroy()} and waits up to 100 ms
   * for the timer thread to end.
   */
  @Override
  public void dispose() throws Exception 
  {
    destroy ();
    // The join is bounded; the thread may still be alive afterwards, which isProperlyDisposed
    // reports.
    if (thread != null)
      thread.join(100);
  }

  @Override
  public void purge()
  {
    // Nothing is removed here.
    if (log.isDebugEnabled())
      log.debug("purge() not supported in this implementation");
  }
}
