/*
 * Base class for one counter sampled by `ThroughputLogger`. On each scan `iterate` reads the
 * cumulative value from `getCounter()` and compares it with the value at the last log line. It
 * logs when that gap exceeds `burstThreshold`, or when the gap is positive and enough scans have
 * passed. Subclasses supply the counter, the alive check and the name. The unit setters only
 * change how the logged figures are scaled and labelled.
 */
package com.dorsavia.util.thrpt;

import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.util.TimeProvider;

public abstract class ThroughputLoggerAdapter {

    private static final Log log = Logging.get("THROUGHPUT");

    private final TimeProvider timeProvider;

    private final ThroughputLogger mgr;
    private final int iterationPeriod;
    private long previousCount;
    private int iterations;
    private long burstThreshold;
    private long startOfInterval;

    private String counterUnit = "";
    private double counterUnitDivider = 1.0;
    private String timeUnit = "s";
    private double timeUnitMillis = 1000.0;
    private String verb = null;

    protected ThroughputLoggerAdapter(
            ThroughputLogger mgr,
            long burstThreshold,
            long logPeriod) {
        this.mgr = mgr;
        this.timeProvider = mgr.getTimeProvider();
        this.burstThreshold = burstThreshold;
        // Converts the log period into a scan count by integer division, e.g. logPeriod 10000 and
        // scanPeriod 1000 give 10. Any logPeriod below the scan period gives 0.
        this.iterationPeriod = (int) (logPeriod / mgr.getScanPeriod());
    }

    public void iterate() {
        if (isAlive()) {
            // The first alive scan only stamps the start time and does not read the counter. Zero
            // serves as the "not started" marker. Because `previousCount` starts at 0, the first
            // logged delta includes everything counted before the first scan.
            if (startOfInterval == 0) {
                startOfInterval = timeProvider.currentTimeMillis();
            } else {
                long count = getCounter();
                long delta = count - previousCount;
                // `iterations` advances only when the burst test fails and the delta is positive.
                // Since `previousCount` moves only on logging, once the counter rises it stays
                // ahead, and the counting continues until a log line. With `iterationPeriod` 10,
                // the post-increment compares 0 through 10 as false, so the log fires on the 12th
                // such scan.
                if (delta > burstThreshold ||
                        (delta > 0 && iterations++ > iterationPeriod)) {
                    triggerLog(count, delta);
                    previousCount = count;
                }
            }
        } else {
            // Dead adapters remove themselves, so subclasses never need to unregister explicitly.
            mgr.unregister(this);
        }
    }

    public abstract boolean isAlive();

    public abstract long getCounter();

    protected abstract String getName();

    public void setVerb(String verb) {
        this.verb = verb;
    }

    /**
     * The divider scales both the delta and the running total, e.g. divider 1024 turns a delta of
     * 2048 bytes into 2.0.
     */
    public void setCounterUnit(String unitName, long unitDivider) {
        this.counterUnit = unitName;
        this.counterUnitDivider = unitDivider;
    }

    public void setTimeUnit(String timeUnit, long timeUnitMillis) {
        this.timeUnit = timeUnit;
        this.timeUnitMillis = timeUnitMillis;
    }

    private void triggerLog(long count, long delta) {
        long now = timeProvider.currentTimeMillis();
        long interval = now - startOfInterval;
        double inter = (double) delta / counterUnitDivider;
        // Rate equals scaled delta over elapsed time in time units. Example: delta 5000 with
        // divider 1000 gives 5.0; over 2000 ms with `timeUnitMillis` 1000 this is 2.5 per second.
        double throughput = inter / ((double) interval / timeUnitMillis);
        // Resetting the start and the scan count makes the next interval begin at this log line.
        startOfInterval = now;
        iterations = 0;

        log.info("%s: %.1f %s %s (%.2f%s/%s) in the last %dms (total = %.0f%s)",
                getName(), inter, counterUnit, verb, throughput, counterUnit, timeUnit, interval,
                (double) count / counterUnitDivider, counterUnit);
    }
}
