/*
 * Logs a warning and a dump of thread stacks when an action outlasts its timeout. Each instance
 * owns a non-daemon java.util.Timer thread; start schedules a one-shot Detector bound to the
 * calling thread, and close cancels both, so the timer thread runs until close is called.
 */
package com.dorsavia.util;

import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;

import java.io.Closeable;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Detects prolonged running actions.
 */
public class SlowActionDetector implements Closeable {
    
    private final static Log log = Logging.get(SlowActionDetector.class);
    
    private final String actionName;
    private final Timer timer;
    private final long timeout;
    
    private TimerTask task;
    
    public SlowActionDetector(final String actionName) {
        // Defaults to a 30000 ms limit and starts timing at once.
        this(actionName, 30000L, true);
    }
    
    public SlowActionDetector(final String actionName, final long maxTime, final boolean start) {
        this.actionName = actionName;
        this.timeout = maxTime;
        this.timer = new Timer("SlowActionDetector-" + actionName, false);
        if (start) start();
    }
    
    public void start() {
        // Only one start per instance; after close the task is still set, so start throws then as
        // well.
        if (task != null) throw new IllegalStateException("Already started.");
        // The thread calling start is the one whose stack is dumped, so start must run on the
        // thread doing the action.
        task = new Detector(actionName, Thread.currentThread(), timeout);
        timer.schedule(task, timeout);
    }

    @Override
    public void close()
            throws IOException {
        if (task != null) task.cancel();
        timer.cancel();
    }
    
    private static class Detector extends TimerTask {
        
        private final String name;
        private final Thread mainThread;
        private final long timeout;
        
        private Detector(final String name, final Thread mainThread, final long timeout) {
            this.name = name;
            this.mainThread = mainThread;
            this.timeout = timeout;
        }

        @Override
        public void run() {
            log.warn("Task '%s' not finished after %s.", name, TimeHelper.MILLISECONDS.humanize(timeout));
            final StringBuilder builder = new StringBuilder(1024);
            AbstractLagDetector.logStacks(builder, mainThread, true);
            log.warn("Dump threads:\n" + builder.toString());
        }
    }

}
