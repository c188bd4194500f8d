/*
 * Per-logger rate limiter that AbstractLogger applies to WARN and ERROR calls. Its default
 * thresholds are read from LoggingPI once, when the class loads.
 */
package com.dorsavia.logging;

/**
 * Limits the WARN and ERROR output of a logger:
 * <ol>
 *   <li>Enable logging as long as source does not produce too many logs very quickly</li>
 *   <li>Disable logging when log burst is detected</li>
 *   <li>Re-enable logging after a delay</li>
 * </ol>
 */
public class LogLimiter {

    private static final long _COOLING = LoggingPI.LOGGING_MUTE_COOLING_DELAY.getDuration();
    private static final long _MIN_DELAY = LoggingPI.LOGGING_MUTE_MIN_DELAY.getDuration();
    private static final int _MAX_LOGS = LoggingPI.LOGGING_MUTE_MAX_WARNS.getInt();

    /**
     * Lets every call through without touching the counters.
     */
    public static final LogLimiter DISABLED = new LogLimiter() {
        @Override
        public boolean canLog(Log logger) {
            return true;
        }
    };

    private final int maxLogs;
    private final long minDelay;
    private final long coolDelay;

    /**
     * While active, this is the start of the current counting window; while muted, it is the time
     * of the previous call.
     */
    private long timestamp;
    public int counter;
    private int mutedOccurences;

    private boolean muted;

    public LogLimiter() {
        this(_MAX_LOGS, _MIN_DELAY, _COOLING);
    }

    public LogLimiter(int maxLogs, long minDelay, long coolDelay) {
        this.maxLogs = maxLogs;
        this.minDelay = minDelay;
        this.coolDelay = coolDelay;
    }

    /**
     * Worked example with maxLogs 10 and minDelay 1000: calls 1 to 10 pass, and the first one
     * starts the window. If call 11 arrives 400 ms after call 1, the logger is muted and reports
     * 10 in 400ms. Otherwise the counter resets to 0 and the next call opens a new window.
     */
    public synchronized boolean canLog(Log logger) {
        if (muted) {
            return canUnmute(logger);
        } else {
            counter++;
            if (counter == 1) {
                timestamp = System.currentTimeMillis();
                return true;
            } else if (counter <= maxLogs) {
                return true;
            } else {
                long now = System.currentTimeMillis();
                long elapsed = now - timestamp;
                timestamp = now;

                if (elapsed < minDelay) {
                    // AbstractLogger.info does not pass through the limiter, so this notice does
                    // not re-enter canLog.
                    logger.info("Turning off WARN and ERROR logs on this logger (got %d in %dms, min delay = %dms)",
                            counter - 1, elapsed, minDelay);
                    mute();
                    return false;
                } else {
                    counter = 0;
                    return true;
                }
            }
        }
    }

    /**
     * Each muted call measures the gap since the previous call, not since muting. Logging
     * therefore resumes only after a gap of at least coolDelay between two consecutive calls.
     */
    private boolean canUnmute(Log logger) {
        long now = System.currentTimeMillis();
        long elapsed = now - timestamp;
        timestamp = now;

        if (elapsed < coolDelay) {
            mutedOccurences++;
            return false;
        } else {
            unmute(logger);
            return true;
        }
    }

    private void mute() {
        muted = true;
        mutedOccurences = 0;
    }

    private void unmute(Log logger) {
        logger.info("Re-enabling WARN and ERROR logs (%d logs dropped)", mutedOccurences);
        muted = false;
        // Together with the timestamp just set in canUnmute, this makes the re-enabling call the
        // first of a fresh window.
        counter = 1;
    }

}
