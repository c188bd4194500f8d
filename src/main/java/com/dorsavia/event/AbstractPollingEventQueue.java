/*
 * Runs tasks on a single thread that polls a subclass-supplied queue instead of blocking on it.
 * When a poll finds nothing, the thread parks for sleepNano and raises it by sleepIncrement, up to
 * maxSleepNano. After running a task, the thread resets sleepNano to minSleepNano. Tasks can be
 * offered before start, but they run only once start has created the thread.
 */
package com.dorsavia.event;

import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.util.DisposedException;

import java.util.Queue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

public abstract class AbstractPollingEventQueue
extends AbstractEventQueue
{
	private static final Log log = Logging.deferred(AbstractPollingEventQueue.class);

	protected final Queue<Runnable> queue;
	protected final int capacity;
	private final boolean daemon;
	private Thread dispatchThread;

	protected long minSleepNano = 1;
	/**
	 * The defaults give a 1 ms maximum wait and an increment of 1,000,000/100 = 10,000 ns. From
	 * the 1 ns start, an idle queue reaches the cap after about 100 empty polls.
	 */
	protected long maxSleepNano = TimeUnit.MILLISECONDS.toNanos(1);
	protected long sleepNano = 1;
	protected long sleepIncrement = maxSleepNano / 100;

	public AbstractPollingEventQueue(String name, int capacity, boolean daemon) {
		super(name);
		this.capacity = capacity;
		this.daemon = daemon;
		// createQueue runs during construction, before any subclass field initializers, so
		// overrides must not depend on subclass fields.
		queue = createQueue();
	}

	protected abstract Queue<Runnable> createQueue();

	@Override
	protected Queue<Runnable> getQueue() {
		return this.queue;
	}

	@Override
	public void start() {
		dispatchThread = createDispatchThread();
		dispatchThread.setName(this.name);
		dispatchThread.setDaemon(daemon);
		dispatchThread.start();
	}

	/**
	 * The step is always one hundredth of the maximum. For example, min 1 and max 10 in
	 * milliseconds give a step of 100,000 ns.
	 */
	public void setPollTime(long min, long max, TimeUnit unit) {
		sleepNano = 1L;
		minSleepNano = unit.toNanos(min);
		maxSleepNano = unit.toNanos(max);
		sleepIncrement = maxSleepNano / 100;
	}

	protected Thread createDispatchThread() {
		return new DispatchThread();
	}

	private class DispatchThread
	extends Thread
	{
		@Override
		public void run() {
			// The outer loop re-enters the polling loop after a task throws, so a failing task
			// does not end the dispatch thread.
			while (true) {
				try {
					while (true) {
						Runnable obj = poll();
						if (obj == null) {
							// back off gradually while the queue stays empty
							LockSupport.parkNanos(sleepNano);
							// Starting from 1 ns with default settings, successive parks last 1,
							// 10,001, 20,001 ns, and so on, until they are capped at 1,000,000 ns.
							sleepNano = Math.min(sleepNano + sleepIncrement, maxSleepNano);
						} else {
							obj.run();
							sleepNano = minSleepNano;
						}
					}
				}
				catch (DisposedException e) {
					// A DisposedException ends the thread only once dispose has set the flag.
					// Before that, it is logged like any other task failure.
					if (disposed) {
						log.info("Thread exiting: " + getName());
						break;
					}
					log.error("Error while dispatching event:" + e, e);
				}
				catch (Throwable ex) {
					log.error("Error while dispatching event:" + ex, ex);
				}
			}
		}
	}

	@Override
	public boolean isDispatchThread() {
		return Thread.currentThread() == dispatchThread;
	}

	@Override
	public int size() {
		return queue.size();
	}

	@Override
	public boolean isEmpty() {
		return queue.isEmpty();
	}

	@Override
	public Thread getDispatchThread() {
		return dispatchThread;
	}

	@Override
	public Thread[] getThreads() {
		return new Thread[] { getDispatchThread() };
	}

	@Override
	public void execute(Runnable command) {
		// A task the queue refuses is reported on standard error and dropped.
		if (!queue.offer(command))
			System.err.println("AbstractPollingEventQueue: Could not post command to queue");
	}

	/**
	 * Subclasses can override this to change how the next task is taken.
	 */
	protected Runnable poll() {
		return queue.poll();
	}
}
