package com.dorsavia.timer;

import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * A set of one or multiple scheduled tasks.
 */
class Batch {
	
	/**
	 * The logger for this class.
	 */
	private static final Log log = Logging.deferred(Batch.class);
	
	/**
	 * The associated timer.
	 */
	private final Timer timer;
	
	/**
	 * The base task.
	 */
	private Task task;
	
	/**
	 * The batch, if it contains multiple tasks.
	 */
	private LinkedList<Task> batch;
	
	/**
	 * Whether we're invoking right now.
	 */
	private boolean invoking;
	
	/**
	 * Whether we are done invoking.
	 */
	private boolean done;

	/**
	 * Creates a new batch.
	 * 
	 * @param timer the timer
	 * @param task the task
	 */
	public Batch(Timer timer, Task task) {
		this.timer = timer;
		if (task==null)
			throw new NullPointerException();
		this.task = task;
	}
	
	/**
	 * Dumps all pending timers to the given log.
	 * 
	 * @param log the log
	 */
	public void dumpPendingTasks(Log log) {
		if (done)
			return;
		dump(log, task);
		dump(log, batch);
	}
	
	/**
	 * Indicates whether this batch is done (all tasks cancelled.)
	 * 
	 * @return whether this batch is done
	 */
	public boolean isDone() {
		// A batch is done when every task is cancelled. Null entries count as done.
		return isDone(task) && (batch==null || isDone(batch.toArray(new Task[0])));
	}
	
	/**
	 * Indicates whether the given tasks are all done.
	 * 
	 * @param tasks the tasks
	 * @return whether they are all cancelled
	 */
	private boolean isDone(Task... tasks) {
		if (tasks==null)
			return true;
		for (Task t : tasks) 
			if (t!=null && !t.isCancelled())
				return false;
		return true;
	}

	public void add(Task t) {
		// The first add switches from a single task to a list, moving the base task into it and
		// leaving task null.
		if (batch==null) {
			batch = new LinkedList<Task>();
			batch.add(task);
			batch.add(t);
			task = null;
		} else {
			batch.add(t);
		}
	}
		
	/**
	 * Invokes a task in this batch.
	 * 
	 * @param task the task to invoke
	 */
	private void invoke(Task task) {
		try {
			task.scheduled = false;
			long now = System.currentTimeMillis();
			// A periodic task is rescheduled before it runs, so a failing run does not stop the
			// period. The next time counts from now, so lateness adds up.
			if (task.period>0 && !task.isCancelled()) {
				// periodic task: reschedule it before invoking it
				timer.scheduleAt(now+task.period, task, task.period);
			}
			task.invoke();
		} catch (Exception e) {
			// An exception is logged and the remaining tasks in the batch still run.
			log.error(e);
		}
		
	}
		
	/**
	 * Invokes the tasks.
	 */
	public void invoke() {
		this.invoking = true;
		if (batch==null) {
			if (!task.isCancelled())
				invoke(task);
		} else {
			Iterator<Task> i = batch.iterator();
			while (i.hasNext()) {
				Task t = i.next();
				if (!t.isCancelled())
					invoke(t);
			}
		}
		this.invoking = false;
		// Once done, dumpPendingTasks reports nothing.
		this.done = true;
	}

	/**
	 * Dumps a collection of task to a log.
	 * 
	 * @param log the log
	 * @param tasks the collection of task
	 */
	static void dump(Log log, Collection<Task> tasks) {
		if (tasks==null)
			return;
		for (Task t : tasks)
			dump(log, t);
	}
	
	/**
	 * Dumps a task to a log.
	 * 
	 * @param log the log
	 * @param task the task to dump
	 */
	static void dump(Log log, Task task) {
		// Cancelled tasks are not reported as pending.
		if (task==null || task.isCancelled())
			return;
		log.warn("Got pending task: " + task);
	}
	
	
}
