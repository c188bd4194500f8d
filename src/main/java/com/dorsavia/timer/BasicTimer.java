package com.dorsavia.timer;

import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.util.Disposeable;
import com.dorsavia.util.LongArray;

/**
 * A basic, generic timer.
 */
public class BasicTimer implements Runnable, Disposeable {

	/**
	 * The logger for this class.
	 */
	private static final Log log = Logging.get(BasicTimer.class);
	
	/**
	 * The listener. 
	 */
	public interface TimerListener {
		
		/**
		 * Invoked whenever an event's period passed.
		 * 
		 * @param events the events, identified by their ids
		 * @param number the number of valid events in events remaining
		 */
		void runTasks(long[] events, int number);
		
	}
		
	/**
	 * The events exposed for the period within each batches.
	 */
	private final LongArray[] batches;
	
	/**
	 * A swap of the batches that allows events to be scheduled
	 * while batches are iterated over.
	 */
	private final LongArray[] swap;
		
	/**
	 * The period, in millis.
	 */
	private final long period;
	
	/**
	 * The total number of events so far.
	 */
	private int count;
	
	/**
	 * The capacity (or: the number of batches).
	 */
	private final int capacity;
	
	/**
	 * The latest seen batch.
	 */
	private int lastBatch;
	
	/**
	 * The listener.
	 */
	private final TimerListener listener;
	
	/**
	 * Whether to continue looping.
	 */
	private volatile boolean running = true;
		
	/**
	 * The timer thread.
	 */
	private final Thread thread;
	
	/**
	 * Constructs a new timer.  The timer will run on its own thread.
	 * 
	 * @param period the amount of millis between timer flights
	 * @param capacity the number of batches
	 * @param listener the listener to notify of each flight
	 */
	public BasicTimer(long period, int capacity, TimerListener listener) {
		this.period = period;
		this.capacity = capacity;
		this.listener = listener;
		// batches is a ring of capacity slots. Each swap entry is a spare list, exchanged on
		// drain, so the listener can read a drained list outside the lock while new tasks go to an
		// empty one.
		this.batches = new LongArray[capacity];
		this.swap = new LongArray[capacity];
		for (int i=0; i<capacity; i++) {
			this.batches[i] = new LongArray();
			this.swap[i] = new LongArray();
		}
		this.thread = new Thread(this, "BasicTimer");
		// The thread starts here and loops until dispose().
		thread.start();
	}
	
	public void setName(String name) {
		thread.setName("BasicTimer-" + name);
	}
	
	/**
	 * Schedules a task after the given number of milliseconds, rounded to the period.
	 * 
	 * @param taskId the event ID
	 * @param millis the number of millis after which the event should happen
	 */
	public void scheduleIn(long taskId, long millis) {
		schedule(taskId, toFuture(millis));
	}
	
	/**
	 * Schedules a task in the maximum span of the timer.
	 * 
	 * @param taskId the event ID
	 */
	public void scheduleMax(long taskId) {
		schedule(taskId, this.capacity);
	}
	
	/**
	 * Maps a number of millis in the future to a number of batches in the future.
	 * 
	 * @param millis the millis to map to the future
	 * @return the number of batches in the future that the millis map to
	 */
	private int toFuture(long millis) {
		// Anything under 1.5 periods goes to the next batch. Otherwise the value is rounded, e.g.
		// period 100 and millis 260 give 3.
		if (millis<period+(period>>1))
			return 1;
		return (int) Math.round(1.0 * millis / period);
	}
	
	/**
	 * Schedules a task the given number of batches in the future.
	 * 
	 * @param taskId the task ID
	 * @param future the number of batches in the future
	 */
	public synchronized void schedule(long taskId, int future) {
		if (log.isDebugEnabled())
			log.debug("Scheduling task %d in %d * %d", taskId, future, period);
		int next;
		// A future of 0, a negative one, or capacity and above (as from scheduleMax) lands in the
		// current slot, which is drained only after a full cycle of capacity periods.
		if (future>0 && future<capacity) {
			next = lastBatch + future;
		} else {
			next = lastBatch;
		}
		this.batches[next % this.capacity].add(taskId);
		// count is the number of pending tasks across all batches. Going from 0 to 1 wakes the
		// thread from its unbounded wait.
		if (count++==0)
			// we were sleeping deep, notify us
			notify();
	}

	/**
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run() {
		while (running) {
			try {
				LongArray la;
				synchronized (this) {
					if (count==0) {
						if (log.isDebugEnabled())
							log.debug("Waiting forever");
						wait();
					}
					if (log.isDebugEnabled())
						log.debug("Waiting for %d ms", period);
					// the wait is not exact, so the timing is approximate
					wait(period);
					if (log.isDebugEnabled())
						log.debug("Done waiting", period);
					// Advance to the next slot, wrapping at capacity.
					if (++lastBatch==this.capacity) {
						lastBatch = 0;
					}
					la = batches[lastBatch];
					batches[lastBatch] = swap[lastBatch];
					swap[lastBatch] = la;
					count -= la.length();
				}
				int length = la.length();
				long[] arr = la.getArray();
				try {
					// The listener gets the list's backing array and must read only the first
					// length entries. It runs without the lock.
					listener.runTasks(arr, length);
				} catch (Exception ex) {
					log.error("Error while executing timer task: " + ex, ex);
				}
				// no synch!
				la.clear();
			} catch (InterruptedException e) {
			} catch (Throwable t) {
				log.error(t, t);
			}
		}
	}
		
	public long getPeriod() {
		return period;
	}

	/**
	 * Shuts down the timer.
	 * 
	 * @see com.dorsavia.util.Disposeable#dispose()
	 */
	@Override
	public void dispose() throws Exception {
		this.running = false;
		thread.interrupt();
		// Waits for the thread to end, but at most one second.
		thread.join(1000);
	}
	
}
