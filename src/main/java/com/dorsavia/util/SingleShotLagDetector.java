package com.dorsavia.util;

import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.timer.Timer;
import com.dorsavia.timer.ll.LLTimer;
import com.dorsavia.timer.ll.Task;

public class SingleShotLagDetector
{
	private final static Log LOG = Logging.get(SingleShotLagDetector.class);

	private final long delay;
	private final boolean allStacks;
	private final LLTimer timer;
	private Task task;
	private final String errorMessage;
	private String additionalMessage = "";
	private Log log = LOG;
	protected volatile boolean lagDetected;
	private long nanos;


	@Deprecated
    public SingleShotLagDetector(long delay, boolean allStacks, String errorMessage)
	{
	    this(delay, allStacks, errorMessage, Timer.getInstance());
	}

	public SingleShotLagDetector(long delay, boolean allStacks, String errorMessage, LLTimer timer)
	{
		this.delay = delay;
		this.allStacks = allStacks;
		this.errorMessage = errorMessage;
		this.timer = Check.notNull("timer", timer);
	}

    /**
     * Add a message to the one logged if a lag is detected.
     * @param additionalMessage the text appended to the logged message
     */
    public void setAdditionalMessage(String additionalMessage) {
        this.additionalMessage = additionalMessage;
    }

	public synchronized void armTimer()
	{
	    // The start time is taken even when delay <= 0, so getNanos still measures the elapsed
	    // time; no task is scheduled and no lag is reported.
	    nanos = System.nanoTime();
		if (delay <= 0) return;

        // The arming thread is captured so the stack logged on lag is the one doing the slow work,
        // not the timer thread.
        final Thread thread = Thread.currentThread();

        task = timer.scheduleIn(() -> onLag(thread), delay);
	}

	/**
	 * Runs on the timer's thread while the armed thread may still be working.
	 */
	protected void onLag(Thread thread) {
		lagDetected = true;
		// Build the whole output first so that it is logged as a single message
		StringBuilder s = new StringBuilder(errorMessage + " after " + TimeHelper.MILLISECONDS.humanize(delay)
				+ ". Logging stack trace for information purposes. " + additionalMessage + "\n");
		AbstractLagDetector.logStacks(s, thread, allStacks);
		log.warn(s);
	}

	public synchronized void disarmTimer()
	{
	    if (task != null) task.cancel();
	    task = null;
	    // After this, nanos holds the elapsed time since armTimer rather than a start timestamp.
	    nanos = System.nanoTime() - nanos;
	}


    public long getNanos()
    {
        return nanos;
    }

    /**
     * @return <code>true</code> if the time has been reached before {@link #disarmTimer()} has been called
     */
    public boolean wasLagDetected()
    {
        return lagDetected;
    }

    /**
     * @param log the log where to output the message in case of a lag
     */
    public void setLogger(Log log)
    {
        this.log = log;
    }

}
