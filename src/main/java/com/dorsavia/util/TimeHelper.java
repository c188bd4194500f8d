package com.dorsavia.util;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A time helper class that goes beyond {@link TimeUnit}.
 */
public enum TimeHelper {
    NANOSECONDS(TimeUnit.NANOSECONDS, "ns") {
        @Override
        public long now() {
            return System.nanoTime();
        }
    },
    MICROSECONDS(TimeUnit.MICROSECONDS, "us") {
        @Override
        public long now() {
            return TimeUnit.NANOSECONDS.toMicros(System.nanoTime());
        }
    },
    MILLISECONDS(TimeUnit.MILLISECONDS, "ms") {
        @Override
        public long now() {
            return TimeUnit.NANOSECONDS.toMillis(System.nanoTime());
        }
    },
    /**
     * Reads the wall clock instead of nanoTime, so park and safepark below use sleep and re-read
     * the wall clock rather than parking by nanoseconds.
     */
    MILLISECONDS_CURRENTTIME(TimeUnit.MILLISECONDS, "ms") {
        @Override
        public long now() {
            return System.currentTimeMillis();
        }

        @Override
        public void park(long timeout) throws InterruptedException {
            sleep(timeout);
            
        }
        
        @Override
        public void safepark(final long timeout) throws InterruptedException {
            // The end is fixed once, so each early wake-up sleeps only for what is left, and sleep
            // returns at once when that is zero or negative.
            long end=now()+ timeout;
            long to=timeout;
            while(true) {
                sleep(to);
                to=end - now();
                if(to>0) {
                    continue;
                }
                break;
                
            }
        }
        
    },
    SECONDS(TimeUnit.SECONDS, "s") {
        @Override
        public long now() {
            return TimeUnit.NANOSECONDS.toSeconds(System.nanoTime());
        }
    },
    MINUTES(TimeUnit.MINUTES, "m") {
        @Override
        public long now() {
            return TimeUnit.MILLISECONDS.toMinutes(System.currentTimeMillis());
        }
    },
    HOURS(TimeUnit.HOURS, "h") {
        @Override
        public long now() {
            return TimeUnit.MILLISECONDS.toHours(System.currentTimeMillis());
        }
    },
    DAYS(TimeUnit.DAYS, "d") {
        @Override
        public long now() {
            return TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis());
        }
    };
    private static final TimeHelper[] UNITS;
    private static final Map<String, TimeHelper> BY_SYMBOL;
    static {
        // Ordered from largest to smallest because humanize takes the largest unit first.
        // MILLISECONDS_CURRENTTIME is left out, so the symbol "ms" maps to MILLISECONDS.
        UNITS = new TimeHelper[]{TimeHelper.DAYS, TimeHelper.HOURS, TimeHelper.MINUTES, TimeHelper.SECONDS,
            TimeHelper.MILLISECONDS, TimeHelper.MICROSECONDS, TimeHelper.NANOSECONDS
        };
        BY_SYMBOL = new HashMap<String, TimeHelper>(UNITS.length);
        
        for(TimeHelper h : UNITS) {
            BY_SYMBOL.put(h.symbol, h);
        }
        
    }
    
    /**
     * Return the duration (in the current {@link TimeUnit}) from the given
     * {@code previous} timestamp.
     *
     * @param previous
     *            The timestamp.
     * @return The duration from the given {@code previous} timestamp.
     */
    public long delta(final long previous) {
        return now() - previous;
    }
    
    private final TimeUnit u;
    private final String symbol;
    
    private TimeHelper(final TimeUnit u, final String symbol) {
        this.u = u;
        this.symbol = symbol;
        
    }
    
    public final TimeUnit getUnit() {
        return u;
    }
    
    /**
     * Sleep the given {@code timeout} expressed in the current
     * {@linkplain #now() time unit}.
     *
     * @param timeout
     *            The timeout to wait.
     */
    public void sleep(final long timeout) throws InterruptedException {
        if(timeout <= 0) {
            return;
        }
        u.sleep(timeout);
    }
    
    /**
     * Return the current time in nanoseconds.
     *
     * @return The current time in nanoseconds.
     */
    private long nowNanos() {
        return u.toNanos(now());
    }
    
    /**
     * Park the current thread for the given {@code timeout} expressed in the
     * current time unit. The park may return before the timeout has elapsed.
     *
     * @param timeout
     *            The timeout to park.
     * @throws InterruptedException
     *             If the thread is interrupted.
     */
    public void park(long timeout) throws InterruptedException {
        if(timeout <= 0) {
            return;
        }
        LockSupport.parkNanos(getUnit().toNanos(timeout));
        // parkNanos returns on interrupt without clearing the flag, and isInterrupted leaves it
        // set, so the caller still sees the interrupt.
        if(Thread.currentThread().isInterrupted()) {
            throw new InterruptedException();
        }
    }
    
    /**
     * Park the current thread until the given {@code timeout}, expressed in the
     * current time unit, has fully elapsed.
     *
     * @param timeout
     *            The timeout to wait.
     * @throws InterruptedException
     *             If the thread is interrupted.
     */
    public void safepark(long timeout) throws InterruptedException {
        if(timeout <= 0) {
            return;
        }
        // convert the timeout to nanos here
        timeout = u.toNanos(timeout);
        final Thread t = Thread.currentThread();
        // The end is in nanoseconds but only as fine as now(). For SECONDS, safepark(2) ends once
        // the seconds counter has advanced by 2.
        long end = nowNanos() + timeout;
        while(true) {
            // parkNanos may return early or spuriously, so the loop parks again for the remainder.
            LockSupport.parkNanos(timeout);
            // check for thread interruption
            if(t.isInterrupted()) {
                throw new InterruptedException();
            }
            timeout = end - nowNanos();
            if(timeout > 0) {
                continue;
            }
            break;
        }
    }
    
    /**
     * Convert the given {@code time}, expressed in the current time unit, to
     * its string representation, for example {@code SECONDS.humanize(86400)}
     * returns {@code 1d}.
     *
     * @see #parse(String)
     */
    public final String humanize(long time) {
        // Zero has no unit symbol. A negative time gives an empty string because the loop runs
        // only while time > 0.
        if(time == 0) {
            return "0";
        }
        final StringBuilder b = new StringBuilder(16);
        for(int i = 0; (i < UNITS.length) && (time > 0); ++i) {
            // convert truncates, so each unit takes its whole part and the rest carries on.
            // SECONDS.humanize(90061) gives 1d1h1m1s.
            final long t = UNITS[i].u.convert(time, u);
            if(t > 0) {
                b.append(t).append(UNITS[i].symbol);
                time -= t * u.convert(1, UNITS[i].u);
                
            }
            
        }
        return b.toString();
    }
    
    private static final Pattern DURATION = Pattern.compile("(\\d+)([a-z]+)");
    
    /**
     * Convert the given string representation of a duration to the current
     * {@link TimeUnit}.
     *
     * @throws NullPointerException
     *             If the {@code s} is null.
     * @throws IllegalArgumentException
     *             If the {@code s} does not represent a valid duration.
     * @see #humanize(long)
     */
    public final long parse(final String s) {
        // A bare number is read as milliseconds, not as this unit. SECONDS.parse("5000") returns
        // 5.
        try {
            // trivial millisecond convert()
            return u.convert(Long.parseLong(s), TimeUnit.MILLISECONDS);
        } catch(final NumberFormatException e) {
            // ok, this is a more complex duration format
        }
        long duration = 0;
        final Matcher m = DURATION.matcher(s);
        int idx = 0;
        // Each token must start where the previous one ended, so spaces or other separators are
        // rejected. MINUTES.parse("1h30m") returns 90.
        while(m.find()) {
            if(idx != m.start()) {
                throw ExceptionUtils.illegalArg("Invalid duration format in '%s' (%s)", s, s.substring(idx, m.start()));
                
            }
            final TimeHelper helper = BY_SYMBOL.get(m.group(2));
            if(helper == null) {
                throw ExceptionUtils.illegalArg("Invalid duration format in '%s' (%s)", s, m.group(2));
                
            }
            // convert truncates toward this unit: MINUTES.parse("30s") adds 0. A digit run outside
            // int range throws NumberFormatException.
            duration += u.convert(Integer.parseInt(m.group(1)), helper.u);
            idx = m.end();
        }
        if(!m.hitEnd()) {
            throw ExceptionUtils.illegalArg("Invalid duration format in '%s' (%s)", s, s.substring(idx));
            
        }
        // Rejects trailing text after the last token, such as digits with no unit or uppercase
        // symbols.
        if(idx != s.length()) {
            throw ExceptionUtils.illegalArg("Invalid duration format in '%s' (%s)", s, s);
        }
        return duration;
    }
    
    /**
     * Return the current time expressed in this time unit.
     *
     * @return The current time.
     */
    public abstract long now();
    
}
