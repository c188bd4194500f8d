package com.dorsavia.timer;

import com.dorsavia.timer.ll.LLTimer;

public class LLDelayer {

	private final LLTimer timer;
	
	private final Runnable runnable;
	
	private volatile Runnable lastTask;
	
	/**
	 * 
	 * @param timer the timer to run
	 * @param runnable the runnable to run if there is no {@link #invokeWithDelay(long) call} during the invocation of the timer
	 */
	public LLDelayer(LLTimer timer, Runnable runnable) {
		if (runnable==null || timer==null)
			throw new NullPointerException();
		this.timer = timer;
		this.runnable = runnable;
	}

	/**
	 * Delays execution until the number of milliseconds has elapsed since this method was invoked.
	 * 
	 * @param millis millis
	 */
	public void invokeWithDelay(long millis) {
		// Each call schedules a new runnable. Only the latest, compared by reference, runs the
		// action. Earlier ones still fire but do nothing, and cancel() makes all of them do
		// nothing.
		Runnable task = new Runnable() {			
			@Override
			public void run() {
				if (lastTask==this) {
					runnable.run();
				}
			}
		};
		lastTask = task;
		timer.scheduleIn(task, millis);
	}
		
	/**
	 * Cancels the invocation, unless it has already run.
	 */
	public void cancel() {
		lastTask = null;
	}
	
}
