/*
 * Builds a configured, started IEventQueue. Fluent setters fill fields that the PossibleQueues
 * factories read back through the getters. get() picks an implementation in get0, sets poll-time
 * bounds on polling queues, starts the queue and can attach a lag detector registered with the
 * AppContext. createLatencyWrapper separately builds a latency recorder whose output goes to a
 * per-process, per-start-time directory, and it prunes older dated directories first.
 */
package com.dorsavia.event;

import com.dorsavia.event.factory.PossibleQueues;
import com.dorsavia.event.wrapper.LatencyRecorder;
import com.dorsavia.event.wrapper.LatencyRecorderWrapper;
import com.dorsavia.event.wrapper.RunnableWrapper;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.timer.ll.SharedTimer;
import com.dorsavia.util.Dispose;
import com.dorsavia.util.ExceptionUtils;
import com.dorsavia.util.ThirdPartySupport;
import com.dorsavia.util.appctx.AppContext;
import com.dorsavia.util.appctx.AppContextUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class EventQueueBuilder {
    private static final Log log = Logging.deferred(EventQueueBuilder.class);

    /**
     * Evaluated once at class load: false whenever a system property named "disable." plus
     * DefaultPollingEventQueue's class name is set, whatever its value.
     */
    private static final boolean DEFAULT_POLLING_AVAILABLE = checkClass(DefaultPollingEventQueue.class.getName());
    /**
     * Global switch read once at class load, with default "false" in QPI, and combined with the
     * per-builder allowDisruptor flag in get0.
     */
    private static final boolean ALLOW_DISRUPTOR = QPI.ALLOW_DISRUPTOR.getBoolean();
    /**
     * Fixed at class load, so every builder in the process formats the same monitor subdirectory
     * name.
     */
    private static final Date START_DATE = new Date();
    private static final String DATE_FORMAT = "yyyyMMdd-HH-mm-ss";
    private static int counter;

    /**
     * Each builder takes the next process-wide number, so the first default name is
     * "EventQueue-1".
     */
    private String name = "EventQueue-" + nextCounter();
    private boolean lowLatency;
    private boolean daemon;
    private int capacity = Integer.MAX_VALUE;
    private ThreadFactory threadFactory;
    private boolean allowDisruptor = true;
    private boolean extendEventQueue = false;
    private boolean enableLatencyMonitoring;
    private AppContext ctx;
    /**
     * Zero or less means get() attaches no lag detector at all.
     */
    private long lagDetectPeriod = 0;
    private long lagDetectTimeout = TimeUnit.SECONDS.toMillis(1);
    /**
     * Only used when a lag detector is attached; zero or less skips deadlock logging.
     */
    private long deadlockTimeout = TimeUnit.MINUTES.toMillis(1);
    /**
     * Both poll-time bounds are applied only when the built queue is an AbstractPollingEventQueue.
     */
    private long maxPollTimeNanos = TimeUnit.MILLISECONDS.toNanos(50);
    private long minPollTimeNanos = 1;
    /**
     * Matched by PossibleQueues.valueOf, so it must equal an enum constant name exactly.
     */
    private String preferredQueueImplementation;

    public EventQueueBuilder context(AppContext ctx) {
        this.ctx = ctx;
        return this;
    }

    public EventQueueBuilder lowLatency(boolean lowLatency) {
        this.lowLatency = lowLatency;
        return this;
    }

    public EventQueueBuilder name(String name) {
        this.name = name;
        return this;
    }

    public EventQueueBuilder capacity(int capacity) {
        this.capacity = capacity;
        return this;
    }

    public EventQueueBuilder daemon(boolean daemon) {
        this.daemon = daemon;
        return this;
    }

    /**
     * Null unless threadFactory(...) was called.
     */
    public ThreadFactory getThreadFactory() {
        return threadFactory;
    }

    public EventQueueBuilder preferredQueueImplementation(String fqn) {
        this.preferredQueueImplementation = fqn;
        return this;
    }

    public EventQueueBuilder enableLatencyMonitoring(boolean enable) {
        this.enableLatencyMonitoring = enable;
        return this;
    }

    public EventQueueBuilder allowDisruptor(boolean allowDisruptor) {
        this.allowDisruptor = allowDisruptor;
        return this;
    }

    public EventQueueBuilder extendEventQueue(boolean extendEventQueue) {
        this.extendEventQueue = extendEventQueue;
        return this;
    }

    public EventQueueBuilder threadFactory(ThreadFactory factory) {
        this.threadFactory = factory;
        return this;
    }

    public EventQueueBuilder lagDetectPeriod(long period) {
        lagDetectPeriod = period;
        return this;
    }

    public EventQueueBuilder lagDetectTimeout(long timeout) {
        lagDetectTimeout = timeout;
        return this;
    }

    public EventQueueBuilder deadlockTimeout(long timeout) {
        deadlockTimeout = timeout;
        return this;
    }

    @SuppressWarnings("unchecked")
    public <Q extends IEventQueue> Q get() {
        IEventQueue res = get0();
        if (res instanceof AbstractPollingEventQueue) {
            ((AbstractPollingEventQueue) res).setPollTime(minPollTimeNanos, maxPollTimeNanos, TimeUnit.NANOSECONDS);
        }
        // The queue is started before the detector is built, and the detector reads the dispatch
        // thread in its constructor.
        res.start();
        try {
            if (lagDetectPeriod > 0) {
                AppContext ctx = getAppContext();
                IEventQueueLagDetector lagDetector = new IEventQueueLagDetector(res, lagDetectTimeout, lagDetectPeriod, SharedTimer.get(ctx, "LAGDETECT", 500));
                // Registering with the context ties the detector's disposal to the context rather
                // than to the queue.
                ctx.addDisposeable(lagDetector);

                lagDetector.start();
                if (deadlockTimeout > 0) {
                    lagDetector.logDeadlocks(deadlockTimeout);
                }
            }
        } catch (Throwable e) {
            // Any failure disposes the already started queue before rethrowing, so a failed attach
            // does not leave a running queue that the caller never receives.
            log.error("Error while attaching lag detector", e);
            Dispose.dispose(res);
            throw e;
        }
        return (Q) res;
    }

    /**
     * Chooses in order: preferred name, then lowLatency, then library availability. With JCTools
     * present and extendEventQueue false, the result is JCT_POLLING. Without JCTools, with the
     * disruptor available and both allow flags true, it is D_EVENT_QUEUE. With extendEventQueue
     * true and the disruptor not allowed, it is the legacy queue, because DEFAULT_POLLING is
     * skipped.
     */
    private IEventQueue get0() {
        if (preferredQueueImplementation != null) {
            try {
                return PossibleQueues.valueOf(preferredQueueImplementation).create(this);
            } catch (Exception e) {
                log.error("%s unable to build queue using %s, fallback to legacy", name, preferredQueueImplementation);
                return createLegacyEventQueue();
            }
        }
        // lowLatency forces the legacy queue whatever libraries are present.
        if (lowLatency) {
            return createLegacyEventQueue();
        }
        if (!ThirdPartySupport.isJcToolsAvailable() || extendEventQueue) {
            if (ThirdPartySupport.isDisruptorAvailable() && allowDisruptor && ALLOW_DISRUPTOR) {
                return PossibleQueues.D_EVENT_QUEUE.create(this);
            }
            if (DEFAULT_POLLING_AVAILABLE && !extendEventQueue) {
                return PossibleQueues.DEFAULT_POLLING.create(this);
            }
            return createLegacyEventQueue();
        }
        return PossibleQueues.JCT_POLLING.create(this);
    }

    private IEventQueue createLegacyEventQueue() {
        return PossibleQueues.LEGACY_EVENT_QUEUE.create(this);
    }

    /**
     * Returns null both when the monitor directory setting is "disabled" and on any error, so
     * callers must accept null.
     */
    public RunnableWrapper createLatencyWrapper() {
        try {
            File dir = initMonitorDir();
            if (dir == null) {
                log.info("Latency monitoring is disabled.");
                return null;
            }
            LatencyRecorder recorder = new LatencyRecorder(getAppContext(), name, Logging.get("MONITOR"), 1000, QPI.MONITOR_LATENCY_LOG_PERIOD.getDuration(), TimeUnit.MILLISECONDS, dir);
            return new LatencyRecorderWrapper(recorder);
        } catch (Throwable t) {
            // The full stack trace is logged only when debug is enabled; otherwise only the
            // message is logged.
            if (log.isDebugEnabled()) {
                log.warn("Will not monitor latency because of error: " + t, t);
            } else {
                log.warn("Will not monitor latency because of error: " + ExceptionUtils.getMessage(t));
            }
            return null;
        }
    }

    private AppContext getAppContext() {
        // An explicit context from context(...) wins over the current one.
        return ctx == null ? AppContextUtils.getCurrentContext(true) : ctx;
    }

    /**
     * The result is <setting>/<process.name made safe>/<START_DATE formatted>, or
     * <setting>/<START_DATE formatted> when Util.safeFile gives null. The directory is not created
     * here.
     */
    private File initMonitorDir() {
        String s = QPI.MONITOR_OUTPUT_DIR.getEnv(System.getProperties(), "MONITOR_OUTPUT_DIR");
        // Compared case-insensitively, so "DISABLED" also turns monitoring off.
        if (s.equalsIgnoreCase("disabled")) {
            return null;
        }
        String userDir = Util.safeFile(System.getProperty("process.name"));
        String format = new SimpleDateFormat(DATE_FORMAT).format(START_DATE);
        File baseDir = userDir == null ? new File(s) : new File(s, userDir);
        // Pruning runs on every call, before the new path is returned.
        pruneOldData(baseDir);
        return new File(baseDir, format);
    }

    private void pruneOldData(File baseDir) {
        // Only names starting with eight digits and a dash are candidates. listFiles returns null
        // when baseDir is missing or not a directory.
        File [] files = baseDir.listFiles((dir, name) -> name.matches("\\d{8}-.*"));
        if (files == null) return;
        SimpleDateFormat df = new SimpleDateFormat(DATE_FORMAT);
        int allowedDays = QPI.MONITOR_OUTPUT_DIR_DELETE_FILES_AFTER.getInt();
        // With the default of 10 days this is 864,000,000 ms; a setting of zero or less turns
        // pruning off.
        long allowedMillis = TimeUnit.DAYS.toMillis(allowedDays);
        if (allowedMillis <= 0) return;

        for (File file : files) {
            try {
                // A name that does not parse is logged and skipped, and the loop goes on with the
                // remaining directories.
                Date date = df.parse(file.getName());
                // Age is measured against the current time, not START_DATE: with the default of
                // 10, an 11-day-old directory is deleted.
                if (System.currentTimeMillis() - date.getTime() > allowedMillis) {
                    log.info("Deleting old directory (more than %d days): %s", allowedDays, file);
                    Util.deleteRecursively(file);
                }
            } catch (Exception e) {
                log.error(e);
            }
        }
    }

    public EventQueueBuilder maxPollTime(long time, TimeUnit unit) {
        // TimeUnit.toNanos saturates at Long.MAX_VALUE instead of overflowing for huge inputs.
        maxPollTimeNanos = unit.toNanos(time);
        return this;
    }

    public EventQueueBuilder minPollTime(long time, TimeUnit unit) {
        minPollTimeNanos = unit.toNanos(time);
        return this;
    }

    private static boolean checkClass(String s) {
        if (System.getProperty("disable." + s) != null) {
            log.warn("Class %s disabled via system property", s);
            return false;
        }
        return true;
    }

    /**
     * The class lock keeps numbers unique when builders are created on several threads.
     */
    private static synchronized int nextCounter() {
        return ++counter;
    }

    public String getName() {
        return name;
    }

    public int getCapacity() {
        return capacity;
    }

    public boolean isDaemon() {
        return daemon;
    }

    public boolean isLowLatency() {
        return lowLatency;
    }

    public boolean isEnableLatencyMonitoring() {
        return enableLatencyMonitoring;
    }
}
