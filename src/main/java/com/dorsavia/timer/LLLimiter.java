package com.dorsavia.timer;

import com.dorsavia.timer.ll.LLTimer;

import java.util.concurrent.atomic.AtomicInteger;

public class LLLimiter {

	private final LLTimer timer;
	
	private final AtomicInteger count = new AtomicInteger();
	
	private final Runnable runTask;
	
	private volatile com.dorsavia.timer.ll.Task lastTask;

	/**
	 * 
	 * @param timer the timer to run
	 * @param runnable the runnable to run once per batch of {@link #invoke(long) calls} made before the timer fires
	 */
	public LLLimiter(LLTimer timer, final Runnable runnable) {
		if (runnable==null || timer==null)
			throw new NullPointerException();
		this.timer = timer;
		this.runTask = new Runnable() {			
			@Override
			public void run() {
				// count is zero after cancel(), so the run is skipped.
				if (count.get()!=0) {
					// count is reset before the runnable runs, so calls made during the run
					// schedule a new one.
					lastTask = null;
					count.set(0);
					runnable.run();
				}
			}
		};
	}
	
	/**
	 * Invokes after the number of millis unless an invocation has already been scheduled.
	 * 
	 * @param millis the number of millis to wait
	 */
	public void invoke(long millis) {
		int prev;
		do {
			prev = count.get();
			// Only the caller that moves count from 0 to 1 schedules. If that CAS fails, another
			// caller has already scheduled, so this one returns. Other callers only increment
			// count.
			if (prev==0) {
				if (count.compareAndSet(0, 1)) {
					lastTask = timer.scheduleIn(runTask, millis);
				}
				return;
			}
		} while (!count.compareAndSet(prev, prev+1));
	}
		
	/**
	 * Cancels the invocation of the limited task, if not already run.
	 */
	public void cancel() {
		com.dorsavia.timer.ll.Task prev = lastTask;
		if (prev!=null) {
			prev.cancel();
		}
		lastTask = null;
		count.set(0);
	}
	
}
