/*
 * Measures how much processor time the JVM process uses and exposes it as managed attributes. Each
 * getter first calls compute, which samples at most once per minimum period. A sample takes the
 * process CPU-time and uptime deltas since the last one and derives the busy-core count, its share
 * of all processors, the peak and a running mean. The shared instance is null when the platform
 * bean lacks the extended CPU-time methods.
 */
package com.dorsavia.util.jmx;

import com.dorsavia.jmx.ManagedAttribute;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.sun.management.OperatingSystemMXBean;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class CPUMonitor {

    private static final Log log = Logging.get(CPUMonitor.class);

    /**
     * Built through init so that a construction failure leaves this null instead of failing class
     * loading.
     */
    public static final CPUMonitor INSTANCE = CPUMonitor.init();

    private static CPUMonitor init() {
        try {
            return new CPUMonitor(10);
        } catch (Throwable t) {
            log.error("Cannot init CPUMonitor: probably not an Oracle/Sun JVM", t);
            return null;
        }
    }

    /**
     * UK symbols fix a dot decimal separator and comma grouping whatever the default locale, so
     * 0.256 prints as 25.60%.
     */
    private static final DecimalFormat PERCENT_FORMAT = new DecimalFormat("#,##0.00%", DecimalFormatSymbols.getInstance(Locale.UK));
    private static final DecimalFormat CORES_FORMAT = new DecimalFormat("#,##0.00", DecimalFormatSymbols.getInstance(Locale.UK));

    private final OperatingSystemMXBean opSys;
    private final RuntimeMXBean runtime;
    private final int nbProc;

    // These fields are updated synchronously
    private long cpuTime;
    private long upTime;
    private double average = 0;
    private double max = 0;
    private double current = 0;
    private double cores;
    private long counter = 0;

    private long lastComputation = 0;
    private final long minPeriod;


    private CPUMonitor(long minPeriod) {
        this.minPeriod = minPeriod;

        // Only logs here; a bean of another type makes the cast below throw, which init catches.
        if (!(ManagementFactory.getOperatingSystemMXBean() instanceof OperatingSystemMXBean)) {
            log.error("Cannot instantiate CPUMonitor: probably not an Oracle/Sun JVM");
        }

        opSys = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
        runtime = ManagementFactory.getRuntimeMXBean();

        nbProc = opSys.getAvailableProcessors();
        log.info("Found %d %s processors, will wait at least %s ms between computations.", nbProc, opSys.getArch(), minPeriod);

        cpuTime = opSys.getProcessCpuTime();
        upTime = runtime.getUptime();
    }

    private void compute() {
        long now = System.currentTimeMillis();
        // The unlocked test skips the lock on most calls, and it is repeated under the lock
        // because another thread may have sampled meanwhile.
        if (now > lastComputation + minPeriod) {
            try {
                synchronized (this) {
                    if (now <= lastComputation + minPeriod) {
                        return;
                    }
                    final long newCpuTime = opSys.getProcessCpuTime();
                    final long newUpTime = runtime.getUptime();

                    // CPU time is in nanoseconds and uptime in milliseconds, hence the 1e6 factor:
                    // 2e9 ns over 1000 ms gives 2.0 cores, and with 8 processors current becomes
                    // 0.25.
                    cores = ((double) (newCpuTime - cpuTime)) / (((double) (newUpTime - upTime)) * 1e6);
                    current = cores / nbProc;
                    max = Math.max(current, max);
                    // Running mean with counter incremented first: a mean of 0.2 over 3 samples
                    // plus 0.6 gives (0.6 + 0.6) / 4 = 0.3.
                    average = ((average * counter) + current) / ++counter;

                    cpuTime = newCpuTime;
                    upTime = newUpTime;
                    lastComputation = now;
                }
            } catch (Exception e) {
                log.warn("Unexpected exception: " + e, e);
            }
        }
    }

    /**
     * NaN and infinite values, as from a zero uptime delta, skip the pattern and print as plain
     * doubles.
     */
    private static String toPercentString(double d) {
        if(Double.isFinite(d)) {
            return PERCENT_FORMAT.format(d);
        }
        return Double.toString(d);
    }

    @ManagedAttribute
    public String getCurrent() {
        compute();
        return toPercentString(current);
    }

    @ManagedAttribute
    public String getMax() {
        compute();
        return toPercentString(max);
    }

    @ManagedAttribute
    public String getAverage() {
        compute();
        return toPercentString(average);
    }

    @ManagedAttribute
    public String getCores() {
        compute();
        if(Double.isFinite(cores)) {
            return CORES_FORMAT.format(cores);
        }
        return Double.toString(cores);
    }
    @ManagedAttribute
    public int getAvailableProcessors() { return Runtime.getRuntime().availableProcessors(); }

}
