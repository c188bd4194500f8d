/*
 * Static entry point that callers use to obtain loggers and that AbstractLogger calls to update
 * the shared counters. Its static initializer picks the factory once through
 * LoggerFactory.instance and logs the default timezone and charset to the ICAPI logger. It also
 * registers the counters as a JMX MBean. The public methods delegate to that factory or counter
 * object, except deferred, which builds a DeferredLogger without the factory.
 */
package com.dorsavia.logging;

import com.dorsavia.logging.impl.deferred.DeferredLogger;

import java.lang.management.ManagementFactory;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.management.MBeanServer;
import javax.management.ObjectName;

public final class Logging {

    private static final LoggerFactory factory;

    public static final int DEBUG = Levels.DEBUG;

    /**
     * Declared above the static block, so it exists before the block's logging and registration
     * run.
     */
    private static final LogStats stats = new LogStats();

    static {
        factory = LoggerFactory.instance();

        Log icapi = get("ICAPI");

        displayTimezone(icapi);
        displayCharset(icapi);

        try {
            MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
            ObjectName name = new ObjectName("com.dorsavia:type=LogStats");
            mbs.registerMBean(stats, name);
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    public static void addGlobalListener(LogListener listener) {
        factory.addGlobalListener(listener);
    }

    public static void removeGlobalListener(LogListener listener) {
        factory.removeGlobalListener(listener);
    }

    private static void displayTimezone(Log log) {
        TimeZone dflt = TimeZone.getDefault();
        // Logs the zone ID, the short daylight-time display name and the current offset, such as
        // +0100.
        log.info("Default timezone: %s (%s), UTC %s.", dflt.getID(),
                dflt.getDisplayName(true, TimeZone.SHORT, Locale.ENGLISH),
                new SimpleDateFormat("Z").format(new Date()));
    }

    private static void displayCharset(Log log) {
        Charset charset = Charset.defaultCharset();
        log.info("Default charset: %s (%s)", charset.name(), charset.displayName(Locale.ENGLISH));
    }

    /**
     * Returns the logger for the given category.
     */
    public static Log get(String category) {
        return factory.getLog(category);
    }

    /**
     * Returns the logger for the given class.
     */
    public static Log get(Class<?> clazz) {
        // Uses the fully qualified class name, so a nested class includes its $ part.
        return get(clazz.getName());
    }

    /**
     * Returns the logger for the given class and extension.
     */
    public static Log get(Class<?> c, Object ext) {
        return get(c.getName(), ext);
    }

    /**
     * Returns the logger for the given name and extension.
     */
    public static Log get(String loggerName, Object ext) {
        // With the base factory method, the name becomes category.SimpleName-ext, as traced in
        // LoggerFactory.getLog(String, Object).
        return factory.getLog(loggerName, ext);
    }

    public static Log getSuffixed(String clsName, String ext) {
        return factory.getSuffixed(clsName, ext);
    }

    public static Log deferred(Class<?> c) {
        // Constructed directly rather than through the factory.
        return new DeferredLogger(c);
    }

    public static Log deferred(String name) {
        return new DeferredLogger(name);
    }

    public static boolean loggerExists(String name) {
        return factory.loggerExists(name);
    }

    public static void incrementWarnCount() {
        stats.incrementWarnCount();
    }

    public static void incrementErrorCount() {
        stats.incrementErrorCount();
    }

    public static void incrementStackTraceCount() {
        stats.incrementStackTraceCount();
    }

    public static LoggerFactory getFactory() {
        return factory; 
    }
}
