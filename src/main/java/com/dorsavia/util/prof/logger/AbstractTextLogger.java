package com.dorsavia.util.prof.logger;

import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.util.Stringable;
import com.dorsavia.util.prof.DPI;
import com.dorsavia.util.prof.TimeInfo;
import com.dorsavia.util.prof.fmt.ContextFormatter;

import java.util.Date;
import java.util.Properties;

/**
 * Base class for implementations of various time loggers. Implements default logger initialization and formatting.
 */
public abstract class AbstractTextLogger implements LatencyLogger {

    protected static final String ID_PREFIX = " #";

    protected final Log log;
    protected final ContextFormatter formatter;

    protected final String category;
    /**
     * Initial builder size for format(TimeInfo); AbstractDetailedLogger enlarges it after long
     * lines.
     */
    protected int capacity = 512;
    
    // Time origins: wall clock in milliseconds and monotonic clock in microseconds
    protected static final long tzero = System.currentTimeMillis();
    /**
     * Both origins are taken once when the class loads and are shared by every logger, so offsets
     * from different loggers use the same base.
     */
    protected static final long uzero = System.nanoTime() / 1000L;

    public AbstractTextLogger(String category, Properties p, ContextFormatter f) {

        this.category = category;
        this.log = Logging.get(DPI.LOGGER.getString(p));
        this.formatter = f;
    }

    /**
     * Static, so the flag is shared by every logger instance rather than kept per logger.
     */
    private static boolean timeOriginLogged;
    @Override
    public void logTimeOrigin() {
        if (timeOriginLogged) {
            return;
        }
        timeOriginLogged = true;
        log.info("#  Time origin = " + tzero + " (" + new Date(tzero) + ") - micros = " + uzero);
    }

    /**
     * Holds the TimeInfo and builds its text through format only when append or toString is
     * called.
     */
    class PerfLogEvent implements Stringable {

        private final TimeInfo ti;
        public PerfLogEvent(TimeInfo ti) { this.ti = ti; }

        @Override
        public StringBuilder append(StringBuilder sb) {
            return format(sb, ti);
        }

        @Override
        public String toString() {
            return append(new StringBuilder(512)).toString();
        }
    }

    @Override
    public void log(TimeInfo time) {
        log.info(new PerfLogEvent(time));
    }

    /**
     * Format latency metrics contained in {@link TimeInfo} according to current implementation.
     * 
     * @param time instance of {@link TimeInfo} to format.
     * 
     * @return {@link String} with formatted time.
     * 
     * @deprecated Use {@link #format(StringBuilder, TimeInfo)} instead.
     */
    @Deprecated
    @Override
    public String format(TimeInfo time) {
        return format(new StringBuilder(capacity), time).toString();
    }

    /**
     * The two format methods delegate to each other, so a concrete logger must override one of
     * them.
     */
    public StringBuilder format(StringBuilder sb, TimeInfo time) {
    	return sb.append(format(time));
    }

    @Override
    public Log getLogger() {
        return log;
    }

 }
