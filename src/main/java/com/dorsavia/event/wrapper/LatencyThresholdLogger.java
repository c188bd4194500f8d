/*
 * Runs each task, measures it with System.nanoTime and logs a warning naming the task when it
 * exceeded maxNanos.
 */
package com.dorsavia.event.wrapper;

import com.dorsavia.logging.Log;
import com.dorsavia.util.TimeHelper;

public class LatencyThresholdLogger implements RunnableWrapper {

    private final long maxNanos;
    private final Log logger;

    public LatencyThresholdLogger(final long maxNanos, final Log logger) {
        this.maxNanos = maxNanos;
        this.logger = logger;
    }

    @Override
    public void run(final Runnable r) {
        long nanos = System.nanoTime();
        r.run();
        long latency = System.nanoTime() - nanos;
        // The test is strictly greater, so a run of exactly maxNanos is not logged.
        if (latency > maxNanos) {
            logger.warn("Last task processed in " + TimeHelper.NANOSECONDS.humanize(latency) + ": "
                    + r);
        }
    }

}
