/*
 * Samples the process CPU time against JVM uptime once per period on a daemon thread and logs
 * current, peak and running-average CPU usage. When a used-cores threshold is configured and
 * exceeded, it also logs the stacks of runnable threads and the threads whose CPU time grew most
 * since the previous sample. cpuTime, upTime, threadsId and threadsCpuTime hold the previous
 * sample, and each iteration's figures are deltas against it. startInThread and stop manage one
 * shared instance and its thread through static fields.
 */
package com.dorsavia.util.checkup;

import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.sun.management.OperatingSystemMXBean;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.lang.management.ThreadMXBean;
import java.text.DecimalFormat;

/**
 * Periodically logs CPU usage and possibly stacktrace.
 */
public class CpuResourceCheckup implements Runnable {

    private static final Log log = Logging.get(CpuResourceCheckup.class);

    private OperatingSystemMXBean opSys;
    private ThreadMXBean thSys;
    private RuntimeMXBean runtime;
    private int period = 30000;

    /**
     * Zero, the default, turns off per-thread CPU sampling and the high-usage stack and thread
     * logging.
     */
    private int usedCoresThreshold = 0;
    private int nbProc = 1;
    private long cpuTime = 0;
    private long upTime = 0;
    private float average = 0;
    private float max = 0;
    private long counter = 0;
    /**
     * Null until the first sample completes, so the per-thread comparison is skipped on the first
     * iteration.
     */
    private long[] threadsId = null;
    private long[] threadsCpuTime = null;
    /**
     * Nanoseconds equal to half the period.
     */
    private long threadCpuThreshold;

    private boolean running;
    private DecimalFormat df = new DecimalFormat("0.00");

    private static CpuResourceCheckup instance;
    private static Thread thread;

    private CpuResourceCheckup() {
        this(getPeriod());
    }

    protected CpuResourceCheckup(int _period) {
        setPeriod(_period);
        usedCoresThreshold = getPeakThreshold();
        // The mismatch is only logged; construction still goes on to the cast below.
        if (!(ManagementFactory.getOperatingSystemMXBean() instanceof OperatingSystemMXBean)) {
            log.error("Cannot instanciate CpuResourceCheckup: probably not a Sun JVM");
        }
        this.opSys = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
        this.thSys = ManagementFactory.getThreadMXBean();
        this.runtime = ManagementFactory.getRuntimeMXBean();
        this.nbProc = this.opSys.getAvailableProcessors();
        log.info("found nbProcessors = " + this.nbProc);
    }

    /**
     * Find the period read from the system property "cpuResourceCheckup.period"
     * If it is null the default value of 30 seconds
     *
     * @return the period in ms
     */
    protected static int getPeriod() {
        // A value that is not an integer makes parseInt throw NumberFormatException, which
        // propagates out of the constructor and startInThread.
        return Integer.parseInt(System.getProperty("cpuResourceCheckup.period", "30000"));
    }

    /**
     * Find the threshold read from the system property
     * "cpuResourceCheckup.peakThreshold" If it is null the default value of 0
     * CPUs
     *
     * @return the threshold in used cores
     */
    private static int getPeakThreshold() {
        return Integer.parseInt(System.getProperty("cpuResourceCheckup.peakThreshold", "0"));
    }

    private void setPeriod(int _period) {
        log.info("period=" + _period);
        this.period = _period;
        // Milliseconds to nanoseconds, halved: a 30000 ms period gives 15,000,000,000 ns. A thread
        // over this used more than half a core during the period.
        this.threadCpuThreshold = _period * 1000000L / 2;
    }

    public void run() {
        log.info("CPU Checkup is running, period=" + this.period + " ms");
        while (this.running) {
            try {
                Thread.sleep(this.period);
                long[] newIds = thSys.getAllThreadIds();
                long[] newThreadCpuTime = new long[newIds.length];
                // Without a threshold the array stays all zeros, since those times are only read
                // when the threshold is exceeded.
                if (this.usedCoresThreshold > 0) { // Log thread times only if useful
                    for (int i = 0; i < newIds.length; i++) {
                        long id = newIds[i];
                        newThreadCpuTime[i] = this.thSys.getThreadCpuTime(id);
                    }
                }

                long newCpuTime = this.opSys.getProcessCpuTime();
                long newUpTime = this.runtime.getUptime();
                // CPU nanoseconds divided by elapsed milliseconds times 1e6 gives cores in use.
                // For example, 60,000,000,000 ns over 30,000 ms is 2.0 cores. On the first pass
                // both previous values are 0, so the figure averages usage since startup.
                final float usedCores = ((newCpuTime - this.cpuTime) / ((newUpTime - this.upTime) * 1E06F));
                // With 4 processors, 2.0 used cores gives 50%.
                final float cpuUsage = 100 * usedCores / (this.nbProc);
                if (cpuUsage > max) {
                    this.max = cpuUsage;
                }
                // Running mean over all samples: an average of 40 over 3 samples plus a new 80
                // gives (120 + 80) / 4 = 50.
                this.average = (this.average * this.counter + cpuUsage) / (++this.counter);
                log.info("CPU check-up : "
                        + "<max " + df.format(this.max) + " %>"
                        + " <average " + df.format(this.average) + " %>"
                        + " <current " + df.format(cpuUsage) + " %>"
                        + " <load average " + df.format(this.opSys.getSystemLoadAverage()) + ">"
                        + " <used cores " + df.format(usedCores) + ">");

                // Above the threshold, log the running threads and the most consuming ones
                if (this.usedCoresThreshold > 0 && usedCores > this.usedCoresThreshold) {
                    ThreadLogUtils.logStackTrace(thread -> thread.getState() == Thread.State.RUNNABLE);
                    if (this.threadsId != null) {
                        long topCpuTime = 0;
                        long topThreadId = -1;
                        for (int i = 0; i < newIds.length; i++) {
                            // Linear search backwards through the previous IDs; threads that
                            // started since the last sample are not found and are skipped.
                            int formerIndex = this.threadsId.length - 1;
                            while (formerIndex >= 0 && this.threadsId[formerIndex] != newIds[i]) {
                                formerIndex--;
                            }
                            if (formerIndex >= 0) {
                                long cpuTime = newThreadCpuTime[i] - this.threadsCpuTime[formerIndex];
                                // The consuming-thread line is logged only when a thread both
                                // raises the current top and exceeds threadCpuThreshold.
                                if (cpuTime > topCpuTime) {
                                    topCpuTime = cpuTime;
                                    topThreadId = newIds[i];
                                    if (cpuTime > this.threadCpuThreshold) {
                                        log.info("  - Consuming Thread (" + (cpuTime / 1000000) + "ms) = " + this.thSys.getThreadInfo(
                                                newIds[i]));
                                    }
                                }
                            }
                        }
                        log.info("Top Consuming Thread (" + (topCpuTime / 1000000) + "ms) = "
                                + this.thSys.getThreadInfo(topThreadId));
                    }
                }
                // Stored only after a full pass, so an exception earlier in the iteration keeps
                // the older sample as the baseline.
                this.cpuTime = newCpuTime;
                this.upTime = newUpTime;
                this.threadsCpuTime = newThreadCpuTime;
                this.threadsId = newIds;
            } catch (Exception e) {
                log.warn("Unexpected exception!", e);
            }
        }
    }

    public static void stop() {
        if (instance == null || !instance.running) {
            if (log.isDebugEnabled()) {
                log.debug("CPU Resource Checkup not running");
            }
            return;
        }
        // running is cleared before the interrupt, so once sleep is cut short the loop condition
        // ends the thread.
        instance.running = false;
        thread.interrupt();
        log.info("CPU Resource Checkup stopped");
    }

    public static void startInThread() {
        // A stopped instance is replaced by a new one on the next start, which resets max, average
        // and the sampling baseline.
        if (instance != null && instance.running) {
            if (log.isDebugEnabled()) {
                log.debug("CPU Resource Checkup is already running");
            }
            return;
        }
        instance = new CpuResourceCheckup();
        instance.running = true;
        thread = new Thread(instance, "CPU Resource Checkup");
        // The daemon thread does not keep the JVM alive on its own.
        thread.setDaemon(true);
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    public static void main(String[] args) {
        startInThread();
        try {
            // Joining keeps the process running until the checkup thread ends.
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
