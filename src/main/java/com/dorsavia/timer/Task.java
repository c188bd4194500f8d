package com.dorsavia.timer;

import com.dorsavia.util.Disposeable;

/**
 * A base class to extend to implement tasks that are to be run, once or periodically.
 * 
 * Note a task implements several aspects:
 * <ul>
 * <li>scheduling: with {@link #period}, {@link #scheduled}, {@link #getExpiry() expiry}</li>
 * <li>invocation: with {@link #run()}, {@link #param}eter, task specification and {@link #cancel() cancellation}</li>
 * </ul>
 */
public class Task implements Runnable, Disposeable, com.dorsavia.timer.ll.Task {
	
	/**
	 * Whether this task has been cancelled.
	 */
	private boolean cancelled;
	
	/**
	 * The task to run.
	 */
	private Runnable task;
	
	/**
	 * The parameter.
	 */
	protected Object param;
	
	/**
	 * The period with which the task should be invoked.  If not positive,
	 * this task is not invoked periodically.
	 */
	long period;

	/**
	 * Whether we are scheduled.
	 */
	boolean scheduled;

	/**
	 * The expiry.
	 */
	private long expiry;

	/**
	 * Creates a new task.  This task IS the runnable, ie. the
	 * {@link #run()} method is invoked.
	 */
	protected Task() {
		// The task runs itself, so subclasses using this constructor override run().
		this.task = this;
	}

	/**
	 * Creates a new task.  This task IS the runnable, ie. the
	 * {@link #run()} method is invoked.
	 * 
	 * @param param the optional parameter for this task
	 */
	protected Task(Object param) {
		this.param = param;
		this.task = this;
	}

	/**
	 * Creates a new task, which will run the given runnable.
	 * 
	 * @param runnable the runnable to run
	 */
	public Task(Runnable runnable) {
		if (runnable==null)
			throw new NullPointerException();
		this.task = runnable;
	}
	
	/**
	 * Creates a new task.
	 * 
	 * @param runnable the runnable to invoke
	 * @param param the optional parameter
	 */
	public Task(Runnable runnable, Object param) {
		if (runnable==null)
			throw new NullPointerException();
		this.task = runnable;
		this.param = param;
	}

	/**
	 * Indicates whether this task has been cancelled by an explicit call to {@link #cancel()}.
	 * 
	 * @return whether this task has been cancelled
	 */
	public boolean isCancelled() {
		return cancelled;
	}

	/**
	 * Cancels this task.
	 */
	public synchronized void cancel() {
		this.cancelled = true;
		// The runnable reference is dropped, so invoke() and toString() see null.
		this.task = null;
	}
	
	/**
	 * Invokes this task, unless it has been cancelled.
	 */
	void invoke() {
		Runnable r;
		synchronized (this) {
			// The runnable is read under the lock but run outside it, so cancel() is not blocked
			// by a running task. A cancel made after this read does not stop the current run.
			r = !this.cancelled ? this.task : null;
		}
		if (r!=null)
			r.run();
	}

	/**
	 * Runs this task.  This default implementation directly invokes the contained {@link #task}.
	 * 
	 * @see java.lang.Runnable#run()
	 */
	public void run() {
		if (this.task!=null)
			this.task.run();
	}
	
	/**
	 * Sets the parameter, if any.
	 * 
	 * @param param the parameter, or <code>null</code> if none
	 */
	public void setParam(Object param) {
		this.param = param;
	}

	/**
	 * Describes the task in a human readable-ish way.
	 * 
	 * @return a human-readable description of the task.
	 */
	@Override
	public String toString() {
		StringBuilder s = new StringBuilder("Task[");
		if (this.period>0)
			s.append("period=").append(this.period);
		// Shown as milliseconds left from now. It is negative once passed, and large negative if
		// no expiry was ever set.
		s.append(" exp=").append(this.expiry - System.currentTimeMillis());
		if (this.param!=null)
			s.append(" param=").append(this.param);
		// A task that is its own runnable is printed by class name, which avoids calling toString
		// on itself.
		s.append(' ').append(this.task!=this ? this.task : (getClass().getName() + ".this"));
		s.append(']');
		return s.toString();
	}

	/**
	 * Sets the expiry time for this timer.
	 *  
	 * @param time the expiry
	 */
	void setExpiry(long time) {
		this.expiry = time;
	}

	/**
	 * Returns the expiry, if set.
	 * 
	 * @return the expiry
	 */
	public long getExpiry() {
		return this.expiry;
	}

	/**
	 * Utility method, invokes {@link #cancel()}.
	 * @see com.dorsavia.util.Disposeable#dispose()
	 */
	@Override
	public void dispose() {
		cancel();
	}
}
