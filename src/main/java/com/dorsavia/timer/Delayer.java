package com.dorsavia.timer;

import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;

/**
 * A delayer, that allows delaying the execution of an action based on
 * input.  Each call to {@link #invokeWithDelay(long)} pushes the execution
 * back, so the action happens once input has stopped for the given delay.
 */
public class Delayer implements Runnable {

	/**
	 * The logger for this class.
	 */
	private static final Log log = Logging.get(Delayer.class);
	
	/**
	 * The timer.
	 */
	private final Timer timer;
	
	/**
	 * The runnable.
	 */
	private final Runnable runnable;
	
	/**
	 * The task.
	 */
	private Task task;
	
	/**
	 * Whether this delayer is dead.
	 */
	private boolean killed;
	
	/**
	 * Whether this delayer is paused (ie. delayed invocations are not scheduled
	 * until {@link #resume()} is invoked).
	 */
	private boolean paused;
	
	/**
	 * The remaining time before the task may be invoked, while the delayer was paused.
	 */
	private long remainingBeforePause;
	
	/**
	 * The task expiry.
	 */
	private long expiry;
	
	/**
	 * The rescheduled time if the timer hasn't run yet.  0 if it hasn't been rescheduled.
	 */
	private long rescheduledTime;
	
	/**
	 * Whether a delayed invocation was requested while the delayer was paused.
	 */
	private boolean pendingWhilePaused;
	

	/**
	 * Creates a new Delayer running within the given timer, delaying the given runnable when input is received.
	 * 
	 * @param timer the timer
	 * @param runnable the runnable
	 */
	public Delayer(Timer timer, Runnable runnable) {
		if (runnable==null || timer==null)
			throw new NullPointerException();
		this.timer = timer;
		this.runnable = runnable;
	}
	
	/**
	 * Creates a new Delayer, delaying the given runnable when input is received.
	 * 
	 * @param runnable the runnable
	 */
	public Delayer(Runnable runnable) {
		this(Timer.getInstance(), runnable);
	}

	/**
	 * Cancels the pending task, if any.
	 */
	public synchronized void cancel() {
		if (task!=null)
			task.cancel();
		task = null;
		pendingWhilePaused = false;
		rescheduledTime = 0;
	}
	
	/**
	 * Schedules the runnable after the given delay.
	 * 
	 * @param millis the remaining delay
	 */
	public synchronized void invokeWithDelay(long millis) {
		if (this.killed)
			throw new IllegalStateException("Delayer killed");
		long nextRun = System.currentTimeMillis()+millis;
		if (task!=null) {
			log.debug("task != null");
			// A later time than the pending task keeps that task and records the new time. run()
			// then reschedules it instead of running, so the task is not cancelled and recreated
			// on every input.
			if (nextRun>=task.getExpiry()) {
				log.debug("rescheduling at " + nextRun);
				rescheduledTime = nextRun;
				return;
			}
			log.debug("cancel task");
			// An earlier time cancels the pending task and schedules a new one.
			rescheduledTime = 0;
			task.cancel();
		}
		log.debug("scheduling");
		expiry = nextRun;
		if (!paused) {
			task = timer.scheduleAt(expiry, this);
		} else {
			remainingBeforePause = millis;
			pendingWhilePaused = true;
		}
	}
	
	/**
	 * Sets this delayer to its paused state.  A pending task is cancelled and its
	 * remaining delay is kept until {@link #resume()} is invoked.
	 */
	public void pause() {
		synchronized (this) {
			if (this.paused)
				return;
			this.paused = true;
			if (this.task!=null) {
				this.task.cancel();
				// This can be zero or negative if the expiry already passed. resume() then runs
				// the runnable at once, on the caller's thread.
				this.remainingBeforePause = this.expiry - System.currentTimeMillis();
			}
		}
	}
	
	/**
	 * Resumes from the paused state.
	 * 
	 */
	public void resume() {
		boolean run = false;
		synchronized (this) {
			if (!this.paused)
				return;
			this.paused = false;
			if (this.task!=null || this.pendingWhilePaused) {
				this.pendingWhilePaused = false;
				if (this.remainingBeforePause<=0)
					run = true;
				else {
					this.task = null;
					invokeWithDelay(this.remainingBeforePause);
				}
			}
		}
		// The runnable runs outside the lock, as it does in run().
		if (run)
			run();
	}
	
	/**
	 * Shorthand for either {@link #pause()} or {@link #resume()}.
	 * 
	 * @param pause <code>true</code> to pause, <code>false</code> to resume
	 */
	public void pause(boolean pause) {
		if (pause)
			pause();
		else
			resume();
	}
	
	/**
	 * Runs the runnable.
	 * 
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run() {
		synchronized (this) {
			if (this.killed)
				return;
			if (rescheduledTime>0) {
				log.debug("task: rescheduled at " + rescheduledTime);
				// The same task object is scheduled again, so task stays non-null and isWaiting()
				// stays true.
				timer.scheduleAt(rescheduledTime, this.task); 
				rescheduledTime = 0;
				return;
			}
			// task is cleared before the runnable runs, so the runnable can call invokeWithDelay
			// to start a new delay.
			task = null;
		}
		log.debug("task: not rescheduled");
		runnable.run();
	}
	
	/**
	 * Indicates whether this delayer is waiting.
	 * 
	 * @return whether this delayer is waiting
	 */
	public synchronized boolean isWaiting() {
		return task!=null;
	}
	
	/**
	 * Kills this delayer permanently.  Invocation of delays results in an {@link IllegalStateException}
	 * after this method has been called.
	 */
	public void destroy() {
		// After this, invokeWithDelay throws and run() returns without running.
		killed = true;
		cancel();
	}
	
}
