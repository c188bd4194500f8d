/*
 * Collects garbage collection statistics through JMX notifications and logs a summary each period.
 * The constructor registers a listener on each collector bean. Each notification adds that
 * collection's duration, the bytes freed across memory pools and the peak duration to counters
 * shared under the instance monitor. The run loop resets those counters, sleeps one period, then
 * has reportGC log the totals, as a warning when the longest pause exceeds the alert threshold.
 * startInThread and stop manage one shared instance, and stop also unregisters the listeners.
 */
package com.dorsavia.util.checkup;

import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.sun.management.GcInfo;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;
import java.lang.reflect.InvocationTargetException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.management.ListenerNotFoundException;
import javax.management.Notification;
import javax.management.NotificationEmitter;
import javax.management.NotificationListener;
import javax.management.openmbean.CompositeData;

/**
 * Periodically logs garbage collector statistics.
 */
public class GarbageCollectorCheckup implements Runnable {

    private static final Log log = Logging.get(GarbageCollectorCheckup.class);

    public static final int DEFAULT_PERIOD = 30 * 1000; // 30 seconds
    public static final int DEFAULT_MIN_THRESHOLD = 5; // 5ms
    public static final int DEFAULT_WARN_THRESHOLD = 5000; // 5 seconds to warn

    private int period = DEFAULT_PERIOD;
    /**
     * Only collections strictly longer than this many ms are counted in calls and in the median.
     * All collections still count toward the gc percentage and max.
     */
    private long gcDurationStatThresholdInMs = DEFAULT_MIN_THRESHOLD;
    /**
     * A period whose longest collection is strictly above this many ms is reported at warn level
     * instead of info.
     */
    private long gcDurationAlertThresholdInMs = DEFAULT_WARN_THRESHOLD;

    private boolean running;

    private int gcCallsCounter;
    private long gcCumulatedDuration;
    private long gcGarbagedBytes;
    /**
     * Replaced by reset(); holds the durations above the stat threshold for the current period.
     */
    private List<Long> gcDurations = new ArrayList<Long>();
    /**
     * Keeps each emitter with its listener so removeListeners can unregister exactly the
     * registered pairs.
     */
    private final Map<NotificationEmitter, NotificationListener> registeredListeners = new HashMap<NotificationEmitter, NotificationListener>();
    /**
     * Set by reset; reportGC measures the period length from it.
     */
    private long startingDateInMs;
    private long maxDuration;
    /**
     * Built for the 0.5 quantile; reportGC takes the first returned value as the median.
     */
    private StatisticsHelper percentilizer = new StatisticsHelper(new double[] {0.5});
    private DecimalFormat df2 = new DecimalFormat("0.00");
    private DecimalFormat df0 = new DecimalFormat("0");

    private static GarbageCollectorCheckup instance;
    private static Thread thread;

    private GarbageCollectorCheckup() {
        // Any of the three system properties failing to parse throws NumberFormatException out of
        // startInThread.
        this(getPeriod(), getMinimumGcThreshold(), getWarnGcThreshold());
    }

    protected GarbageCollectorCheckup(int _period, final long minGcThreshold, final long warnGcThreshold) {
        setPeriod(_period);
        setMinimumGcThreshold(minGcThreshold);
        setWarnGcThreshold(warnGcThreshold);
        List<GarbageCollectorMXBean> gcbeans = ManagementFactory.getGarbageCollectorMXBeans();
        for (GarbageCollectorMXBean gcbean : gcbeans) {
            if (log.isDebugEnabled()) {
                log.debug("found a GarbageCollectorMXBean: " + gcbean);
            }
            // register to notifications in case JDK 1.7 is used
            if (!(gcbean instanceof NotificationEmitter)) {
                log.warn("No GarbageCollectorCheckUp with this jdk (should be at least 1.7)");
                return;
            }

            NotificationEmitter emitter = (NotificationEmitter) gcbean;
            NotificationListener listener = new NotificationListener() {
                // Per-listener and never reset, so it sums every collection by this one collector;
                // it is used only for the trace overhead line.
                long totalGcDuration = 0;

                public void handleNotification(Notification notification, Object handback) {
                    long totalGarbaged = 0;
                    // Notifications of any other type are ignored.
                    if (notification.getType().equals("com.sun.management.gc.notification")) {
                        // the notification info is read through the java.lang.reflect API
                        try {
                            Class j6gcNotifInfoClass = Class.forName("com.sun.management.GarbageCollectionNotificationInfo");
                            // from is static, hence the null target; the notification's user data
                            // holds the composite GC info it decodes.
                            Object j6gcNotifInfo = j6gcNotifInfoClass.getMethod("from", CompositeData.class).invoke(null, (CompositeData) notification.getUserData());
                            GcInfo gcInfo = (GcInfo) j6gcNotifInfoClass.getMethod("getGcInfo").invoke(j6gcNotifInfo);

                            // get the garbage collection duration in ms
                            long duration = gcInfo.getDuration();
                            if (log.isDebugEnabled()) {
                                log.debug("latest GC duration (ms) = " + duration);
                            }
                            // gctype is either Old Gen garbage collection or Young Gen Garbage Collection
                            String gctype = (String) j6gcNotifInfoClass.getMethod("getGcAction").invoke(j6gcNotifInfo);
                            // Known actions are relabelled; any other action string is logged
                            // unchanged.
                            if ("end of minor GC".equals(gctype)) {
                                gctype = "Young Gen GC";
                            } else if ("end of major GC".equals(gctype)) {
                                gctype = "Old Gen GC";
                            }
                            if (GarbageCollectorCheckup.log.isTraceEnabled()) {
                                GarbageCollectorCheckup.log.trace(gctype + ": - " + gcInfo.getId() + " " + duration + " milliseconds; start-end times " + gcInfo.getStartTime() + "-" + gcInfo.getEndTime());
                            }
                            // Get the information about each memory space, and pretty print it
                            Map<String, MemoryUsage> membefore = gcInfo.getMemoryUsageBeforeGc();
                            Map<String, MemoryUsage> mem = gcInfo.getMemoryUsageAfterGc();
                            for (Map.Entry<String, MemoryUsage> entry : mem.entrySet()) {
                                String name = entry.getKey();
                                MemoryUsage memdetail = entry.getValue();
                                long memUsed = memdetail.getUsed();
                                MemoryUsage before = membefore.get(name);
                                long beforeUsed = before.getUsed();
                                // Freed bytes are used-before minus used-after per pool and
                                // summed, so a pool that grew during the collection subtracts from
                                // the total.
                                totalGarbaged += beforeUsed - memUsed;
                                if (log.isTraceEnabled()) {
                                    long memCommitted = memdetail.getCommitted();
                                    long memMax = memdetail.getMax();
                                    if (before.getCommitted() > 0) {
                                        // Per-mille integers printed as whole and tenth digits:
                                        // 512 MB used of 1024 MB committed gives 500, shown as
                                        // 50.0%.
                                        long beforepercent = (before.getUsed() * 1000L) / before.getCommitted();
                                        long percent = (memUsed * 1000L) / before.getCommitted();
                                        log.trace(name + (memCommitted == memMax ? "(fully expanded)" : "(still expandable)") + "used: "
                                                + (beforepercent / 10) + "." + (beforepercent % 10) + "%->" + (percent / 10) + "." + (percent % 10)
                                                + "%(" + ((memUsed / 1048576) + 1) + "MB) / ");
                                    }
                                }
                            }
                            // Notifications can arrive on another thread while reset and reportGC,
                            // both synchronized on this instance, run on the checkup thread, so
                            // every shared counter is updated under the same monitor.
                            synchronized (GarbageCollectorCheckup.this) {
                                GarbageCollectorCheckup.this.gcGarbagedBytes += totalGarbaged;
                            }
                            this.totalGcDuration += duration;

                            if (log.isDebugEnabled()) {
                                log.debug("garbaged bytes = " + totalGarbaged);
                                if (log.isTraceEnabled()) {
                                    // getEndTime is in ms since JVM start, so this is this
                                    // collector's total pause time as a share of the time elapsed
                                    // since startup, in per-mille.
                                    final long percent = (this.totalGcDuration * 1000L) / gcInfo.getEndTime();
                                    log.trace("GC cumulated overhead " + (percent / 10) + "." + (percent % 10) + "%");
                                }
                            }
                            synchronized (GarbageCollectorCheckup.this) {
                                GarbageCollectorCheckup.this.gcCumulatedDuration += duration;
                                if (duration > GarbageCollectorCheckup.this.maxDuration) {
                                    GarbageCollectorCheckup.this.maxDuration = duration;
                                }
                            }

                            // With the default threshold of 5, a 5 ms collection adds to the
                            // cumulated duration and max but not to calls or the median list.
                            if (duration > gcDurationStatThresholdInMs) {
                                synchronized (GarbageCollectorCheckup.this) {
                                    GarbageCollectorCheckup.this.gcCallsCounter++;
                                    GarbageCollectorCheckup.this.gcDurations.add(duration);
                                }
                            }

                        } catch (ClassNotFoundException e) {
                            log.debug("Error in GC Checkup", e);
                        } catch (InvocationTargetException e) {
                            log.debug("Error in GC Checkup", e);
                        } catch (IllegalAccessException e) {
                            log.debug("Error in GC Checkup", e);
                        } catch (NoSuchMethodException e) {
                            log.debug("Error in GC Checkup", e);
                        }
                    }
                }
            };
            // No filter and no handback, so every notification the bean emits reaches
            // handleNotification.
            emitter.addNotificationListener(listener, null, null);
            registeredListeners.put(emitter, listener);
            if (log.isDebugEnabled()) {
                log.debug("finished instantiation");
            }
        }
    }

    /**
     * Called at the start of each period, which also discards anything collected between
     * construction and the first loop iteration.
     */
    private synchronized void reset() {
        gcCallsCounter = 0;
        gcGarbagedBytes = 0;
        gcDurations = new ArrayList<Long>();
        gcCumulatedDuration = 0;
        maxDuration = 0;
        startingDateInMs = System.currentTimeMillis();
    }

    private void removeListeners() {
        for (Map.Entry<NotificationEmitter, NotificationListener> entry : registeredListeners.entrySet()) {
            try {
                // A listener that is already gone is logged at debug and the remaining ones are
                // still removed.
                entry.getKey().removeNotificationListener(entry.getValue());
            } catch (ListenerNotFoundException e) {
                log.debug("Error in GC Checkup", e);
            }
        }
        // Clearing the map makes a repeated call do nothing.
        registeredListeners.clear();
    }

    private synchronized void reportGC() {
        // report percentage of GC
        long totalDuration = System.currentTimeMillis() - startingDateInMs;
        Object median = 0L;
        if (!gcDurations.isEmpty()) {
            median = percentilizer.getPercentilesValues(gcDurations)[0];
        }
        StringBuilder sb = new StringBuilder("GC Check-up: ");
        // 300 ms of collection over a 30000 ms period gives 1.00.
        sb.append("gc=").append(df2.format((double) gcCumulatedDuration * 100 / totalDuration)).append("%, ");
        sb.append("calls=").append(gcCallsCounter).append(", ");
        // Integer arithmetic in MiB per second plus one: 3,145,728,000 bytes freed over 30,000 ms
        // gives 3,000,000 / 30,000 = 100, reported as 101.
        sb.append("garbaged/s=").append(df0.format(1 + (gcGarbagedBytes * 1000 / (1024 * 1024) / totalDuration))).append("Mb, ");
        // Stays 0 when no collection passed the stat threshold this period.
        sb.append("median=").append(median).append("ms, ");
        sb.append("max=").append(maxDuration).append("ms");
        if (maxDuration > gcDurationAlertThresholdInMs) {
            log.warn(sb);
        } else {
            log.info(sb);
        }
    }

    /**
     * Get the period to use for logging statistics using the system property
     * garbageCollectorCheckup.period If it is null the default value of
     * GarbageCollectorCheckup.DEFAULT_PERIOD
     *
     * @return the period to use
     */
    protected static int getPeriod() {
        return Integer.parseInt(System.getProperty("garbageCollectorCheckup.period", Integer.toString(DEFAULT_PERIOD)));
    }

    /**
     * Set the period in ms for logging statistics
     *
     * @param period the period to use
     */
    private void setPeriod(int period) {
        log.info("period=" + period);
        this.period = period;
    }

    /**
     * Get the minimun threshold to use for accumulating statistics from the
     * system property garbageCollectorCheckup.minGcThreshold
     *
     * @return the threshold to use
     */
    protected static long getMinimumGcThreshold() {
        return Long.parseLong(System.getProperty("garbageCollectorCheckup.minGcThreshold", Long.toString(DEFAULT_MIN_THRESHOLD)));
    }

    /**
     * Set the GC duration (in ms) Threshold to use when accumulating statistics
     *
     * @param minimumGcThreshold the threshold to use for accumulating
     */
    private void setMinimumGcThreshold(long minimumGcThreshold) {
        log.info("minimumGcThreshold=" + minimumGcThreshold);
        this.gcDurationStatThresholdInMs = minimumGcThreshold;
    }

    /**
     * Get the minimun threshold to use to log a warning when a gc is over that
     * thresold.
     *
     * @return the threshold to use
     */
    protected static long getWarnGcThreshold() {
        return Long.parseLong(System.getProperty("garbageCollectorCheckup.warnGcThreshold", Long.toString(DEFAULT_WARN_THRESHOLD)));
    }

    /**
     * Set the GC duration (in ms) Threshold to use when giving warning alerts
     *
     * @param warnGcThreshold the threshold to use
     */
    private void setWarnGcThreshold(long warnGcThreshold) {
        log.info("warnGcThreshold=" + warnGcThreshold);
        this.gcDurationAlertThresholdInMs = warnGcThreshold;
    }

    public void run() {
        log.info("GarbageCollector Checkup is running, period=" + this.period + " ms, all GC under " + gcDurationStatThresholdInMs + " ms will be excluded from statistics.");
        while (this.running) {
            try {
                // Resetting before the sleep makes each report cover one sleep window.
                reset();
                Thread.sleep(this.period);
                reportGC();
            } catch (Exception e) {
                log.warn("Unexpected exception!", e);
            }
        }
    }

    public static void stop() {
        if (instance == null || !instance.running) {
            if (log.isDebugEnabled()) {
                log.debug("GarbageCollector Checkup not running");
            }
            return;
        }
        // running is cleared before the interrupt so the loop exits once the sleep is cut short.
        instance.running = false;
        thread.interrupt();
        // Without this the listeners would keep updating the stopped instance on every collection.
        instance.removeListeners();
        log.info("GarbageCollector Checkup stopped");
    }

    public static void startInThread() {
        if (instance != null && instance.running) {
            if (log.isDebugEnabled()) {
                log.debug("GarbageCollector Checkup is already running");
            }
            return;
        }
        // The constructor registers listeners at once, so notifications start updating the
        // counters before the thread begins.
        instance = new GarbageCollectorCheckup();
        instance.running = true;
        thread = new Thread(instance, "GC Checkup");
        thread.setDaemon(true); // stops on JVM exit
        thread.setPriority(Thread.MIN_PRIORITY); // not too disturbing
        thread.start();
    }
}
