package com.dorsavia.util;

/**
 * Durations such as "1h30m", "500ms" or a bare number of milliseconds.
 */
public final class ParseDuration {

    private ParseDuration() {
    }

    /** @return the duration in milliseconds */
    public static long parseDuration(String value) {
        return TimeHelper.MILLISECONDS.parse(value.trim());
    }

    /** @return the duration in nanoseconds */
    public static long parseDurationNanos(String value) {
        return TimeHelper.NANOSECONDS.parse(value.trim());
    }
}
