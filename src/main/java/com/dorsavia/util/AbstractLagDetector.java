/*
 * Measures how long a monitored queue takes to run a posted task, and reports stalls. Once start
 * is called, a timer runs this object every period ms. runTest arms a timeout task and posts
 * testCallback through postRunnable. If the queue runs the callback first, the lag is recorded and
 * the next check is scheduled. Otherwise handleTimeout logs thread stacks or runs a custom
 * callback, and may arm a deadlock task that logs or ends the process. Only one probe is in flight
 * at a time, because testTask stays set until the callback clears it.
 */
package com.dorsavia.util;

import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.timer.ll.LLTimer;
import com.dorsavia.timer.ll.Task;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A utility class to detect execution lag in a single thread
 */
public abstract class AbstractLagDetector implements Runnable, Disposeable {

    /**
     * The logger name drops "Abstract" from this class's name, so every subclass logs under
     * com.dorsavia.util.LagDetector.
     */
    private static final Log log = Logging.get(AbstractLagDetector.class.getName().replace("Abstract", ""));
    /**
     * Counts confirmed timeouts across all detector instances in the process.
     */
    private static final AtomicInteger lagDetectionCount = new AtomicInteger();

    private final LLTimer timer;

    /**
     * Milliseconds the queue may take to run a probe before lag is reported; the deadlock timeout
     * must be at least twice this value.
     */
    private final long timeout;
    /**
     * Milliseconds between one probe's answer and the next probe being sent.
     */
    private final long period;
    private Task timeoutTask, testTask;
    private final Runnable testCallback;
    private final Runnable timeoutRunnable;
    /**
     * When set, this runs instead of the stack dump on a timeout, while this object's lock is
     * held.
     */
    private Runnable timeoutCallback;
    private boolean started;
    /**
     * lastLag is the round trip of the latest answered probe in ms; start is when that probe was
     * posted.
     */
    private long lastLag, start;

    /**
     * The thread whose stack is dumped first when a lag is reported.
     */
    protected Thread defaultThread;
    private String name = "event queue";
    private boolean logAllStacks;

    // options
    private boolean killOnDeadlock, detectDeadlocks;
    /**
     * Pending task that logs or ends the process after deadlockTimeout. It is non-null only while
     * a stall is unanswered.
     */
    private Task deadlockBomb;

    private long deadlockTimeout;

    public AbstractLagDetector(Thread defaultThread, long timeout, long period, LLTimer timer) {
        this.defaultThread = defaultThread;
        this.timeout = timeout;
        this.period = period;
        this.timer = timer;

        // scheduleTest runs after the timeout, but testTask is still set until the late callback
        // arrives. So no second probe is sent while the queue is stuck.
        this.timeoutRunnable = new Runnable() {
            @Override
            public void run() {
                handleTimeout();
                scheduleTest();
            }
        };

        this.testCallback = new Runnable() {
            @Override
            public void run() {
                callback();
            }
        };
    }

    protected abstract int getQueueSize();

    protected abstract void postRunnable(Runnable task) throws Exception;

    protected abstract boolean mustStop();

    /**
     * Calls after the first do nothing until stop resets the flag.
     */
    public void start() {
        if (!started) {
            started = true;
            scheduleTest();
        }
    }

    /**
     * Cancels each pending task and clears its reference. A probe already posted may still reach
     * callback, which then logs the late-answer warning and does not reschedule, because started
     * is false.
     */
    public synchronized void stop() {
        started = false;
        if (testTask != null) {
            testTask.cancel();
            testTask = null;
        }
        if (timeoutTask != null) {
            timeoutTask.cancel();
            timeoutTask = null;
        }
        if (deadlockBomb != null) {
            deadlockBomb.cancel();
            deadlockBomb = null;
        }
    }

    public boolean isStarted() {
        return started;
    }

    /**
     * When vetoed, nothing is counted or logged. Clearing timeoutTask tells callback the timeout
     * already fired, and callback clears it when the queue answered first. The deadlock task is
     * armed once per stall, and callback cancels it if the queue answers in time.
     */
    protected synchronized void handleTimeout() {
        // timeoutTask is null when callback has already handled this probe, so a timer that fires
        // late changes nothing.
        if (!started || timeoutTask == null || mustStop() || !confirmTimeout()) {
            return;
        }

        timeoutTask = null;
        lagDetectionCount.incrementAndGet();

        if (timeoutCallback != null) {
            timeoutCallback.run();
        } else {
            logStackTrace(defaultThread);
        }

        if (detectDeadlocks && deadlockBomb == null) {
            deadlockBomb = killOnDeadlock ? killOnDeadlock() : logOnDeadlock();
        }
    }

    /**
     * Runs deadlockTimeout ms after the stall was confirmed. It turns on all-thread dumps, logs
     * them, sleeps 5 s and exits with status 111. deadlockTimeout / 1000 is integer division, so
     * 10500 ms is reported as 10 seconds.
     */
    private Task killOnDeadlock() {
        return timer.scheduleIn(new Runnable() {
            @Override
            public void run() {
                log.fatal("Still no response after " + deadlockTimeout / 1000 + " seconds, probable deadlock. " +
                        "Terminating the process in 5s.");
                AbstractLagDetector.this.setLogAllStacks(true);
                AbstractLagDetector.this.logStackTrace(defaultThread);
                TimeUtils.sleep(5000);
                System.exit(111);
            }
        }, deadlockTimeout);
    }

    /**
     * Like killOnDeadlock, but it only logs an error with all stacks and leaves the process
     * running. The all-stacks setting then stays on for later lag reports.
     */
    private Task logOnDeadlock() {
        return timer.scheduleIn(new Runnable() {
            @Override
            public void run() {
                AbstractLagDetector.log.error("Still no response after " + deadlockTimeout / 1000
                        + " seconds, probable deadlock. Consider terminating the process.");
                AbstractLagDetector.this.setLogAllStacks(true);
                AbstractLagDetector.this.logStackTrace(defaultThread);
            }
        }, deadlockTimeout);
    }

    public static int getLagDetectionCount() {
        return lagDetectionCount.get();
    }

    /**
     * Subclass hook consulted by handleTimeout before a stall is reported; this default accepts
     * every timeout.
     */
    protected boolean confirmTimeout() {
        return true;
    }

    private void logStackTrace(Thread th) {
        // The header records the timeout, the monitor name and the queue size at the moment of the
        // stall.
        StringBuilder s = new StringBuilder("Lag (> " + timeout + "ms) detected in " + name +
                " (size=" + getQueueSize() + "). Dumping thread stacks.\n\n");
        logStacks(s, th, logAllStacks);
        log.warn(s);
    }

    private static void appendStack(Thread th, StringBuilder s) {
        StackTraceElement[] st = th.getStackTrace();
        int len = st.length;
        if (len == 0) {
            // no stack available for this thread, report its state instead
            s.append("\n    no stack, state ").append(th.getState().name());
        } else {
            for (int i = 0; i < st.length; i++) {
                s.append("\n    at ");
                s.append(st[i]);
            }
        }
    }

    /**
     * Writes main's name and stack first. With allStacks, every other live thread from
     * Thread.getAllStackTraces follows, and main is skipped so it is not printed twice. A null
     * main gives only the other threads, or nothing when allStacks is false.
     */
    public static void logStacks(StringBuilder s, Thread main, boolean allStacks) {
        if (main != null) {
            s.append(main.getName());
            appendStack(main, s);
            if (allStacks) {
                s.append("\n\nOther threads:");
            }
        }

        if (allStacks) {
            Map<Thread, StackTraceElement[]> threadStacks = Thread.getAllStackTraces();
            for (Thread t : threadStacks.keySet()) {
                if (t != main) {
                    s.append("\n\n").append(t.getName()).append(':');
                    appendStack(t, s);
                }
            }
        }
    }

    /**
     * Schedules this object as the next probe only when none is pending. callback clears testTask
     * beforehand so its call re-arms, while the call from the timeout path finds testTask set and
     * does nothing.
     */
    protected synchronized void scheduleTest() {
        if (!started || mustStop()) {
            return;
        }

        if (testTask == null) {
            if (log.isDebugEnabled()) {
                log.debug("next " + name + " lag check in " + period + " milliseconds");
            }
            testTask = timer.scheduleIn(this, period);
        }
    }

    @Override
    public final void run() {
        runTest();
    }

    /**
     * Runs on the timer thread. The timeout is armed before posting, so it also covers time spent
     * blocked inside postRunnable. If posting throws, testTask is cleared. The armed timeout then
     * still fires, reports the stall and, finding testTask empty, schedules the next probe.
     */
    protected void runTest() {
        // Schedule timeout runnable
        timeoutTask = timer.scheduleIn(timeoutRunnable, timeout);

        // Post the test callback to the monitored queue
        try {
            if (log.isDebugEnabled()) {
                log.debug("starting lag check in " + name + ". Timeout = " + timeout + "ms");
            }
            start = System.currentTimeMillis();
            postRunnable(testCallback);
        } catch (Exception e) {
            log.error("Cannot schedule queue test", e);
            synchronized (this) {
                testTask = null;
            }
        }
    }

    /**
     * Runs on the monitored queue. For example, a probe posted at 1000 ms and run at 1350 ms
     * records lastLag = 350.
     */
    protected synchronized void callback() {
        if (deadlockBomb != null) { // responded before the deadlock timeout
            deadlockBomb.cancel();
            deadlockBomb = null;
        }

        lastLag = System.currentTimeMillis() - start;
        if (log.isDebugEnabled()) {
            log.debug("no lag detected in " + name + " (" + defaultThread + "). lag=" + lastLag + "ms");
        }

        if (timeoutTask != null) {
            timeoutTask.cancel();
            timeoutTask = null;
        } else {
            // The timeout for this check has already fired
            log.warn("Callback from last lag check on %s after %sms. Current size = %s", name, lastLag, getQueueSize());
        }

        // Clearing testTask is what lets scheduleTest queue the next probe, period ms from now.
        testTask = null;
        scheduleTest();
    }

    public void setTimeoutCallback(Runnable timeoutCallback) {
        this.timeoutCallback = timeoutCallback;
    }

    /**
     * Round trip in ms of the most recent answered probe, or 0 before any probe has answered.
     */
    public long getLoad() {
        return lastLag;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public void dispose() {
        Dispose.dispose(new Disposeable[]{deadlockBomb, testTask});
    }

    public void setLogAllStacks(boolean logAllStacks) {
        this.logAllStacks = logAllStacks;
    }

    /**
     * Enables deadlock handling that ends the process. With timeout 5000, any deadlockTimeout
     * under 10000 is refused with a warning and leaves the earlier settings unchanged.
     */
    public void detectDeadlocks(long deadlockTimeout) {
        if (deadlockTimeout >= timeout * 2) {
            this.detectDeadlocks = true;
            this.killOnDeadlock = true;
            this.deadlockTimeout = deadlockTimeout;
        } else {
            log.warn("Not detecting deadlocks, timeout too low.");
        }
    }

    /**
     * Uses the same threshold as detectDeadlocks, but the deadlock task only logs.
     */
    public void logDeadlocks(long deadlockTimeout) {
        if (deadlockTimeout >= timeout * 2) {
            this.detectDeadlocks = true;
            this.killOnDeadlock = false;
            this.deadlockTimeout = deadlockTimeout;
        } else {
            log.warn("Not logging deadlocks, timeout too low.");
        }
    }
}
