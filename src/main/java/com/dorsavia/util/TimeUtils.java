package com.dorsavia.util;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class TimeUtils {

    /**
     * 24 hours in milliseconds
     */
    public static final long DAY_IN_MILLIS = 1000 * 60 * 60 * 24L;

    public static Date today() {
        return resetTime(Calendar.getInstance()).getTime();
    }

    public static Date today(String tz) {
        if(tz == null) {
            return today();
        }
        return resetTime(Calendar.getInstance(TimeZone.getTimeZone(tz))).getTime();
    }

    public static Date today(TimeZone tz) {
        if(tz == null) {
            return today();
        }
        return resetTime(Calendar.getInstance(tz)).getTime();
    }

    /**
     * Today's date in the default zone, with the time of day taken from time.
     */
    public static Date today(final Date time) {
        if(time == null) {
            return null;
        }
        return mergeDateTime(new Date(), time);
    }

    /**
     * Mutates and returns the same calendar; the date fields and time zone are kept.
     */
    public static Calendar resetTime(Calendar c) {
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    /**
     * Wait until the given timestamp is in the past/now.
     * @param timestamp the future timestamp
     */
    public static void waitUntil(long timestamp) {
        long dur = timestamp - System.currentTimeMillis();
        if(dur > 0) {
            try {
                // Thread.sleep clears the interrupt flag before the InterruptedException is
                // wrapped.
                Thread.sleep(dur);
            }
            catch(InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public static void waitUntil(Object monitor, long timestamp) throws InterruptedException {
        long dur = timestamp - System.currentTimeMillis();
        if(dur > 0) {
            synchronized(monitor) {
                // A single wait, so notify on monitor ends it before timestamp; callers must check
                // the time again.
                monitor.wait(dur);
            }
        }
    }

    /**
     * Sleeps the given nr of millis.
     * @param millis sleep time in millis
     * @return true if this thread was interrupted
     */
    public static boolean sleep(long millis) {
        try {
            // A negative millis throws IllegalArgumentException. On interrupt the flag is cleared
            // and only the return value reports it.
            Thread.sleep(millis);
        }
        catch(InterruptedException e) {
            return true;
        }
        return false;
    }

    /**
     * Merge a date and time calendar into a single date;
     *
     * @param date the date
     * @param time the time
     * @return A date with the date and time (local) merged
     *
     * @deprecated use {@link #mergeDateTime(java.util.Date, java.util.Date, java.util.TimeZone)}
     */
    @Deprecated
    public static Date mergeDateTime(Date date, Date time) {
        Calendar t = Calendar.getInstance();
        t.setTime(time);
        // The clone shares t's zone, so fields are read and written in the same zone.
        Calendar res = (Calendar) t.clone();
        res.setTime(date);
        res.set(Calendar.HOUR_OF_DAY, t.get(Calendar.HOUR_OF_DAY));
        res.set(Calendar.MINUTE, t.get(Calendar.MINUTE));
        res.set(Calendar.SECOND, t.get(Calendar.SECOND));
        res.set(Calendar.MILLISECOND, t.get(Calendar.MILLISECOND));
        return res.getTime();
    }

    /**
     * Merge a date and time calendar into a single date;
     *
     * @param date the date
     * @param time the time
     * @param tz   the time zone
     * @return A date with the date and time (local) merged
     */
    public static Date mergeDateTime(Date date, Date time, TimeZone tz) {
        Calendar t = Calendar.getInstance(tz);
        t.setTime(time);
        Calendar res = (Calendar) t.clone();
        res.setTime(date);
        res.set(Calendar.HOUR_OF_DAY, t.get(Calendar.HOUR_OF_DAY));
        res.set(Calendar.MINUTE, t.get(Calendar.MINUTE));
        res.set(Calendar.SECOND, t.get(Calendar.SECOND));
        res.set(Calendar.MILLISECOND, t.get(Calendar.MILLISECOND));
        return res.getTime();
    }

    /**
     * Returns a Date that is the from date incremented with the tenor.
     *
     * @param shiftValue shift value;
     * @param shiftUnit  either D, W, M or Y
     * @param from       the date to shift
     * @return the shifted date
     */
    public static Date getShiftedDate(int shiftValue, String shiftUnit, Date from) {
        int unit;
        if("D".equalsIgnoreCase(shiftUnit)) {
            unit = Calendar.DAY_OF_YEAR;
        }
        else if("W".equalsIgnoreCase(shiftUnit)) {
            unit = Calendar.WEEK_OF_YEAR;
        }
        else if("M".equalsIgnoreCase(shiftUnit)) {
            unit = Calendar.MONTH;
        }
        else if("Y".equalsIgnoreCase(shiftUnit)) {
            unit = Calendar.YEAR;
        }
        else {
            throw new RuntimeException("unknow maturity unit '" + shiftUnit + "' only 'D' 'W' 'M' 'Y' 'd' 'w' 'm' 'y' available");
        }

        Calendar cal = Calendar.getInstance();
        cal.setTime(from);
        // Uses the default zone. Calendar.add clamps the day of month: Jan 31 plus 1 M gives the
        // last day of February.
        cal.add(unit, shiftValue);

        return cal.getTime();
    }

}
