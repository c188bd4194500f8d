package com.dorsavia.util.persist;

import com.dorsavia.timer.ll.LLTimer;
import com.dorsavia.timer.ll.Task;

/**
 * Runs doStuff periodically on an LLTimer and keeps at most one scheduled task per instance.
 */
public abstract class AbstractSchedulable implements Schedulable {

    private final Object TASK_LOCK = new Object();

    private Task task;
    private LLTimer timer;
    private long period;
    protected final Runnable runnable;

    /**
     * Creates a new schedulable with the given timer.
     * @param timer Timer to use for the periodic task.
     * @param period Time period in milliseconds
     */
    public AbstractSchedulable(LLTimer timer, long period) {
        this.timer = timer;
        this.period = period;
        this.runnable = new Runnable() {

            @Override
            public void run() {
                doStuff();
            }
        };
    }

    protected abstract void doStuff();

    public void schedule() {
        // Cancelling first makes rescheduling replace the running task instead of adding a second
        // periodic one.
        cancel();
        synchronized(TASK_LOCK) {
            this.task = timer.schedulePeriodic(runnable, period);
        }
    }

    @Override
    public void cancel() {
        // Both schedule and cancel hold TASK_LOCK, so task is never read while it is being
        // replaced.
        synchronized(TASK_LOCK) {
            if (this.task != null) {
                this.task.cancel();
            }
            this.task = null;
        }
    }

    @Override
    public void dispose() {
        cancel();
    }

}
