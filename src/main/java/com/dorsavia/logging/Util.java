/*
 * Parses size and duration strings from configuration text, and turns any Throwable into a
 * RuntimeException.
 */
package com.dorsavia.logging;

import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Helpers of the logging package, which depends on nothing in util. */
final class Util {
    private static final Pattern SIZE = Pattern.compile("(\\d+)\\s*([kmgt]?)(i?b)?", Pattern.CASE_INSENSITIVE);
    private static final Pattern DURATION = Pattern.compile("(\\d+)(ns|us|ms|s|m|h|d)");

    private Util() {
    }

    /**
     * Unwraps one level of InvocationTargetException; a runtime cause is returned as is, and
     * anything else is wrapped in a new RuntimeException.
     */
    static RuntimeException asRuntime(Throwable t) {
        if (t instanceof InvocationTargetException)
            t = t.getCause();
        return t instanceof RuntimeException ? (RuntimeException) t : new RuntimeException(t);
    }

    /** "512", "64k", "10MB", "1GiB": units are powers of 1024. */
    static long parseSize(String s) {
        Matcher m = SIZE.matcher(s.trim());
        if (!m.matches())
            throw new NumberFormatException("Invalid size: " + s);
        // An absent unit gives "" plus a space, and the letter's index in " kmgt" times 10 is the
        // shift: "64k" is 64 << 10 = 65536 and "10MB" is 10 << 20; the b or ib suffix does not
        // change the value.
        return Long.parseLong(m.group(1)) << (10 * " kmgt".indexOf(Character.toLowerCase((m.group(2) + " ").charAt(0))));
    }

    /** "500" (ms), "10s", "1h30m". */
    static long parseDuration(String s) {
        // Bare digits are already milliseconds and are returned unconverted.
        if (s.matches("\\d+"))
            return Long.parseLong(s);
        Matcher m = DURATION.matcher(s);
        long nanos = 0;
        int idx = 0;
        // Each match must start where the last one ended, so "1h30m" adds 3600000 and 1800000 ms
        // to give 5400000; a gap or trailing text leaves idx short of the length and is rejected.
        while (m.find() && m.start() == idx) {
            long v = Long.parseLong(m.group(1));
            switch (m.group(2)) {
                case "ns": nanos += v; break;
                case "us": nanos += TimeUnit.MICROSECONDS.toNanos(v); break;
                case "ms": nanos += TimeUnit.MILLISECONDS.toNanos(v); break;
                case "s": nanos += TimeUnit.SECONDS.toNanos(v); break;
                case "m": nanos += TimeUnit.MINUTES.toNanos(v); break;
                case "h": nanos += TimeUnit.HOURS.toNanos(v); break;
                default: nanos += TimeUnit.DAYS.toNanos(v);
            }
            idx = m.end();
        }
        if (idx == 0 || idx != s.length())
            throw new IllegalArgumentException("Invalid duration: " + s);
        // Truncates to whole milliseconds, so "500us" gives 0.
        return TimeUnit.NANOSECONDS.toMillis(nanos);
    }
}
