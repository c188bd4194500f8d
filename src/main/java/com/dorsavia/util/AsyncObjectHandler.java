package com.dorsavia.util;

import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.timer.Task;
import com.dorsavia.timer.Timer;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Generic asynchronous event pool handler. Objects are pushed to a queue. The queue is consumed simultaneously to prevent lags.
 * @param <T> Object type.
 */
public abstract class AsyncObjectHandler<T> implements Disposeable {

	private final static Log log = Logging.get(AsyncObjectHandler.class);
	
	private boolean killed;
	protected final LinkedBlockingQueue<T> fifo;
	private final Thread[] threads;
	private Task lagTask, checkTask;
	private final String name;
	private long pushTimeout=5000;

    /**
     * Creates a new asynchronous handler with a maximum queue size of {@link Integer#MAX_VALUE} and 1 thread.
     */
	public AsyncObjectHandler() {
		this("AsyncObjectHandler", Integer.MAX_VALUE, 1);
	}

    /**
     * Creates a new asynchronous handler with the specified maximum queue size and a single thread.
     * @param name      Name of the handler thread or prefix if several threads.
     * @param capacity  Maximum number of objects to remain pending.
     */
	public AsyncObjectHandler(String name, int capacity) {
		this(name, capacity, 1);
	}

    /**
     * Creates a new asynchronous handler with the specified maximum queue size and number of threads.
     * @param name      Name of the handler thread or prefix if several threads.
     * @param capacity  Maximum number of objects to remain pending.
     * @param threads   Number of threads to handle objects with.
     */
	public AsyncObjectHandler(String name, int capacity, int threads) {
		if (threads<1) {
			throw new IllegalArgumentException("Threads must be >0, got "+threads);
		}
		this.name = name;
		// LinkedBlockingQueue rejects a capacity below 1 with IllegalArgumentException.
		this.fifo = new LinkedBlockingQueue<>(capacity);
		this.threads = new Thread[threads];
		for (int i=0; i<threads; i++) {
			this.threads[i] = new AOHThread(threads==1 ? name : name+'#'+i);
		}
	}

    /**
     * Stops the threads. Pending objects are handled before killing the threads.
     * @param brutally {@code true} if pending requests should be dropped, {@code false} otherwise.
     */
	public void kill(boolean brutally) {
		// Set first so that push rejects new objects while the threads are being stopped.
		killed = true;
		for (Thread t : threads) {
			((AOHThread)t).kill(brutally);
		}
		// This uses the same lock as startLagChecks, so a task cannot be scheduled halfway through
		// cancellation.
		synchronized (this) {
			if (lagTask!=null) lagTask.cancel();
			if (checkTask!=null) checkTask.cancel();
		}
	}

	@Override
	public void dispose() throws Exception {
		kill(true);
	}

    /**
     * Adds a new object to handle.
     * If the queue is full, this method will block until requests complete to make room for the new one.
     * @param obj   Object to handle.
     */
	public void push(T obj) {
		if (killed) {
			throw new IllegalStateException("Cannot push in killed object.");
		}
		try {
			// blocks if the FIFO is full
			while (!fifo.offer(obj, pushTimeout, TimeUnit.MILLISECONDS)) {
				log.warn("Queue full, could not push object in %d milliseconds: %s. Retrying", pushTimeout, obj);
			}
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}


    /**
     * Waits until processing completed (queue is empty and threads stopped). Only valid if the processor was killed.
     * @param timeout   Timeout in milliseconds.
     * @throws InterruptedException In case of interruption.
     */
	public void join(long timeout) throws InterruptedException {
		// Each thread gets the full timeout, so the total wait can reach threads × timeout. A
		// timeout of 0 waits without limit.
		for (Thread t : threads) {
			t.join(timeout);
		}
	}

    /**
     * Waits until processing completed (queue is empty and threads stopped). Only valid if the processor was killed.
     * @throws InterruptedException In case of interruption.
     */
	public void join() throws InterruptedException {
		join(0);
	}

    /**
     * Handles a new object.
     * @param obj   Object to handle.
     * @throws Exception    If failed to handle the object.
     */
	protected abstract void handle(T obj) throws Exception;

	private class AOHThread extends Thread {
		private volatile boolean running = true;
		private volatile boolean brutalDeath = false;
		volatile boolean handling;
		volatile boolean testing;
		public AOHThread(String name) {
			super(name);
			// Threads start during the AsyncObjectHandler constructor, before any subclass
			// constructor has run.
			start();
		}
		@Override
		public void run() {
			while (running) {
				try {
					T object = fifo.take();
					handling = true;
					handle(object);
				} catch (InterruptedException e) {
					// kill interrupts take so a stopped thread leaves the loop. running is then
					// false.
					;// interruption to die or wake up
				} catch (Throwable e) {
					log.error("Error while handling object", e);
				} finally {
					handling = false;
					// Clearing testing after every object, including the dummies from runTest, is
					// how checkLag tells a thread that kept consuming from one that did not.
					if (testing) {
						testing = false;
					}
				}
			}
			// After a graceful kill, each thread drains the shared queue. Other threads poll at
			// the same time, so poll can return null even after size() was positive.
			if (!brutalDeath) {
				while (fifo.size()>0) {
					try {
						T object = fifo.poll();
						if (object!=null) handle(object);
					} catch (Throwable e) {
						log.error("Error while handling object", e);
					}
				}
			}
		}
		public void kill(boolean brutally) {
			synchronized (this) {
				running = false;
				brutalDeath = brutally;
			}
			interrupt();
		}
	}

	/**
	 * Sets the priority of the handler threads.
	 * @param priority The new priority
	 * @see java.lang.Thread#setPriority(int) 
	 */
	public void setPriority(int priority) {
		for (Thread th : threads) {
			th.setPriority(priority);
		}
	}

	/**
	 * Use to start periodical health checks on queue and threads.
	 * Checks that all threads have not deadlocked.
	 * @param period the period between 2 checks. Values below 1 second are replaced by 10 seconds, negative values disable the checks.
	 *  Warning: This must be larger than maxLag to be reliable.
	 * @param maxLag the maximum lag that we tolerate
	 * @param dummyObject an object that must not be ignored by #handle(T object)
	 */
	public synchronized void startLagChecks(long period, final long maxLag, final T dummyObject) {
		if (lagTask!=null) {
			log.warn("Lag checks already started in pool '%s'", name);
			return;
		}
		if (period<0) {
			return; // do not perform lag detection at all
		} else if (period<1000) {
			period = 10000; // use default
		}
		// Keeps the period above maxLag so one check ends before the next starts. For example,
		// period 5000 with maxLag 4500 becomes 9000. Note that this runs after the
		// under-one-second default is applied.
		if (maxLag+1000>=period) {
			period = 2*maxLag; // period must be larger than max lag
		}
		log.info("Enabling lag checks in thread pool '%s': period=%d maxLag=%d", name, period, maxLag);
		lagTask = Timer.getInstance().schedulePeriodic(period, new Runnable() {
			@Override
			public void run() {
				runTest(maxLag, dummyObject);
			}
		});
	}

	protected void runTest(final long maxLag, T dummyObject) {
		for (int i=0; i<threads.length; i++) {
			AOHThread t = (AOHThread) threads[i];
			if (!t.isAlive()) {
				if (!killed) {
					log.error("Thread is dead: %s. Starting a new one.", t);
					// the constructor starts the thread
					threads[i] = new AOHThread(name+"#"+i);
				}
			} else {
				t.testing = true; // mark this thread for checkup now
			}
		}
		// Pushes threads.length+1 dummies, for example 4 for 3 threads. A thread that takes one
		// clears its testing flag right away, so the extra object keeps enough in the queue for
		// every marked thread to get one.
		for (int i=threads.length; i>=0; i--) {
			// push at least n+1 objects, to be sure that we broadcasted to all instances
			// we may need more objects in general because the first one handled returns immediately with "testing == false" and "handling == false"
			push(dummyObject);
		}
		checkTask = Timer.getInstance().scheduleIn(maxLag, new Runnable() {
			@Override
			public void run() {
				checkLag();
			}
		});
	}

	protected void checkLag()  {
		// iterate all threads
		for (int i=0; i<threads.length; i++) {
			AOHThread t = (AOHThread) threads[i];
			if (!t.isAlive()) {
				if (!killed) {
					log.error("Thread is dead: %s", t);
				}
			} else if (t.testing) { // this thread did not even consume a test event: possible deadlock!
				// The thread is reported only if it is still marked and still inside handle,
				// meaning it took no object since runTest marked it.
				if (t.handling) {
					StringBuilder s = new StringBuilder();
					LagDetector.logStacks(s, t, true);
					log.warn("Thread %s seems to be stuck, dumping stacks:\n%s", t, s);
					// Only the first stuck thread is dumped in each check.
					return; // print a single stack per task maximum
				}
			}
		}
	}

    /**
     * Returns the number of pending requests in the queue.
     * @return Pending requests count.
     */
	public int getRequestCount() {
		return fifo.size();
	}

	public void setPushTimeout(long pushTimeout) {
		this.pushTimeout=pushTimeout;
	}
}
