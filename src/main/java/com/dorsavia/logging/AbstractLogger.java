/*
 * Base implementation of Log that turns each public logging call into a level check plus one call
 * to writeMsg, which subclasses supply. The format-string variants build their text through
 * safeFormat. The throwable-only variants reuse the throwable as the message. The level-named
 * methods delegate to log(int, ...). WARN and ERROR calls also raise the shared counters in
 * Logging and pass through a per-logger LogLimiter before the level check is reached. Level
 * numbers also serve as indexes into the name table, so parsing a level name and printing one use
 * the same array.
 */
package com.dorsavia.logging;

import java.util.Arrays;
import java.util.IllegalFormatException;

public abstract class AbstractLogger implements Log, Levels {

    /**
     * Indexed by level number, so 0 is FATAL, 3 ERROR, 4 WARN, 6 INFO, 7 DEBUG and 8 TRACE,
     * matching Levels. The N/A entries fill the unused numbers so the indexes line up.
     */
    private static final String[] levels = "FATAL N/A N/A ERROR WARN N/A INFO DEBUG TRACE"
            .split(" ");

    protected final String category;

    /**
     * Highest level number that is written; a call passes when its level is at or below this
     * value.
     */
    protected int currentLevel;

    /**
     * Created lazily by getLogLimiter and kept for the life of this logger, so bursts are detected
     * per logger instance.
     */
    private LogLimiter logLimiter;

    protected AbstractLogger(String category, int level) {
        this.category = category;
        this.currentLevel = level;
    }

    @Override
    public void setLevel(int level) {
        currentLevel = level;
    }

    /**
     * Uppercases the name and searches the table linearly, so "warn" gives 4. An unknown name
     * falls back to INFO (6), and the text N/A matches index 1. A null argument throws
     * NullPointerException from toUpperCase.
     */
    public static int toLevel(String level) {
        String levelUpperCase = level.toUpperCase();

        for (int i = 0; i < levels.length; i++) {
            if (levelUpperCase.equals(levels[i])) {
                return i;
            }
        }

        return INFO;
    }

    /**
     * Any value outside 0 to 8 throws ArrayIndexOutOfBoundsException.
     */
    public static String toLevel(int level) {
        return levels[level];
    }

    @Override
    public void debug(Object msg) {
        log(DEBUG, msg);
    }

    @Override
    public void debug(String format, Object... args) {
        // The check comes first so formatting is skipped when DEBUG is off. The info, warn, error
        // and fatal format variants format first and only then reach the level check in log.
        if (isDebugEnabled()) {
            debug(safeFormat(format, args));
        }
    }

    @Override
    public void debug(Throwable t) {
        // Resolves to debug(Object, Throwable), so the throwable is both the message and the
        // attached stack trace. The info, warn, error and trace variants work the same way.
        debug(t, t);
    }

    @Override
    public void info(String format, Object... args) {
        info(safeFormat(format, args));
    }

    @Override
    public void info(Throwable t, String format, Object... args) {
        info(safeFormat(format, args), t);
    }

    @Override
    public void warn(String format, Object... args) {
        warn(safeFormat(format, args));
    }

    @Override
    public void error(String format, Object... args) {
        error(safeFormat(format, args));
    }

    @Override
    public void error(Throwable t, String format, Object... args) {
        error(safeFormat(format, args), t);
    }

    @Override
    public void warn(Throwable t, String format, Object... args) {
        warn(safeFormat(format, args), t);
    }

    @Override
    public void debug(Throwable t, String format, Object... args) {
        debug(safeFormat(format, args), t);
    }

    @Override
    public void debug(Object msg, Throwable t) {
        log(DEBUG, msg, t);
    }

    @Override
    public void info(Object msg) {
        log(INFO, msg);
    }

    @Override
    public void info(Object msg, Throwable t) {
        log(INFO, msg, t);
    }

    @Override
    public void info(Throwable t) {
        info(t, t);
    }

    @Override
    public void warn(Object msg) {
        // Counted before the limiter and level checks, so the statistic includes calls that are
        // then dropped.
        Logging.incrementWarnCount();
        // The limiter is consulted before log checks the level, so warnings at a disabled level
        // still advance its burst counter.
        if (getLogLimiter().canLog(this)) {
            log(WARN, msg);
        }
    }

    @Override
    public void warn(Object msg, Throwable t) {
        Logging.incrementWarnCount();
        if (getLogLimiter().canLog(this)) {
            log(WARN, msg, t);
        }
    }

    @Override
    public void warn(Throwable t) {
        warn(t, t);
    }

    @Override
    public void error(Object msg) {
        Logging.incrementErrorCount();
        if (getLogLimiter().canLog(this)) {
            log(ERROR, msg);
        }
    }

    @Override
    public void error(Object msg, Throwable t) {
        Logging.incrementErrorCount();
        if (getLogLimiter().canLog(this)) {
            log(ERROR, msg, t);
        }
    }

    @Override
    public void error(Throwable t) {
        error(t, t);
    }

    /**
     * Synchronized so that concurrent first calls share one limiter rather than each building its
     * own.
     */
    private synchronized LogLimiter getLogLimiter() {
        if (logLimiter == null) {
            logLimiter = new LogLimiter();
        }
        return logLimiter;
    }

    @Override
    public void fatal(Object msg) {
        log(FATAL, msg);
    }

    @Override
    public void trace(Object msg) {
        log(TRACE, msg);
    }

    @Override
    public void trace(Throwable t) {
        trace(t, t);
    }

    @Override
    public void trace(String format, Object... args) {
        if (isTraceEnabled()) {
            trace(safeFormat(format, args));
        }
    }

    @Override
    public void trace(Throwable t, String format, Object... args) {
        if (isTraceEnabled()) {
            trace(safeFormat(format, args), t);
        }
    }

    @Override
    public void trace(Object msg, Throwable t) {
        log(TRACE, msg, t);
    }

    @Override
    public void fatal(Object msg, Throwable t) {
        log(FATAL, msg, t);
    }

    @Override
    public void fatal(Throwable t) {
        // Unlike the other throwable-only variants, this one passes a null message instead of the
        // throwable.
        log(FATAL, null, t);
    }

    @Override
    public void fatal(String format, Object... args) {
        fatal(safeFormat(format, args));
    }

    @Override
    public void fatal(Throwable t, String format, Object... args) {
        fatal(safeFormat(format, args), t);
    }

    @Override
    public boolean isDebugEnabled() {
        return isLevelEnabled(DEBUG);
    }

    @Override
    public boolean isTraceEnabled() {
        return isLevelEnabled(TRACE);
    }

    @Override
    public boolean isInfoEnabled() {
        return isLevelEnabled(INFO);
    }

    @Override
    public boolean isWarnEnabled() {
        return isLevelEnabled(WARN);
    }

    @Override
    public boolean isErrorEnabled() {
        return isLevelEnabled(ERROR);
    }

    @Override
    public boolean isFatalEnabled() {
        return isLevelEnabled(FATAL);
    }

    @Override
    public void log(int level, Object msg) {
        if (!isLevelEnabled(level)) {
            return;
        }
        writeMsg(level, msg, null);
    }

    @Override
    public void log(int level, Object msg, Throwable t) {
        if (!isLevelEnabled(level)) {
            return;
        }
        if (t != null) {
            // Counted only after the level passes, so suppressed calls that carry a throwable are
            // not included.
            Logging.incrementStackTraceCount();
        }
        writeMsg(level, msg, t);
    }

    protected abstract void writeMsg(int level, Object msg, Throwable t);

    /**
     * Same table lookup as toLevel(int), with the same bounds.
     */
    public static String levelToString(int level) {
        return levels[level];
    }

    @Override
    public boolean isLevelEnabled(int level) {
        // Higher numbers are more verbose: with currentLevel at INFO (6), WARN (4) passes and
        // DEBUG (7) does not.
        return currentLevel >= level;
    }

    @Override
    public String getCategory() {
        return category;
    }

    @Override
    public String getShortCategory() {
        return category;
    }

    @Override
    public int getLogLevel() {
        return currentLevel;
    }

    @Override
    public void setLogLevel(int level) {
        setLevel(level);
    }

    /**
     * When the pattern does not fit the arguments, for example "%d" with "x", the exception is
     * logged through warn(Object, Throwable), which counts it and rate-limits it. The text then
     * falls back to "%d [x]" so the message is still written. A null format throws
     * NullPointerException, which is not caught here.
     */
    private String safeFormat(String format, Object... args) {
        try {
            return String.format(format, args);
        } catch (IllegalFormatException e) {
            warn(e, e);
            return format + " " + Arrays.toString(args);
        }
    }
}
