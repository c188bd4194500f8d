/*
 * Converts UTC timestamps held as nanoseconds since the epoch to and from text laid out by a
 * TimeFormat. UTCTimeCodec handles the date and millisecond part, and this class adds only the
 * sub-millisecond digits.
 */
package com.dorsavia.time;

import java.text.ParseException;

/**
 * Reads and writes UTC times, in nanosecond precision.
 */
public final class UTCNanoTimeCodec {

    public static long readUTCDate(String s, TimeFormat timeFormat) throws ParseException {
        int[] elements = timeFormat.read(s);
        int year = elements[0], month = elements[1], day = elements[2], hour = elements[3], min = elements[4];
        int sec = elements[5], millis = elements[6], micros = elements[7], nanos = elements[8];
        if (month > 12 || day > 31 || hour > 23 || min > 59 || sec > 59)
            throw new ParseException("Invalid date " + s, 0);
        // Scales the epoch millis by a million and adds the finer fields, so millis 1, micros 2
        // and nanos 3 give 1002003.
        return UTCTimeCodec.dateToMillis(year, month, day, hour, min, sec, millis) * 1000000L + micros * 1000L + nanos;
    }

    public static String writeUTCDate(long nanos, TimeFormat timeFormat) {
        StringBuilder buf = new StringBuilder(timeFormat.getFullLength());
        appendUTCDate(buf, nanos, timeFormat);
        return buf.toString();
    }

    public static StringBuilder appendUTCDate(StringBuilder buf, long nanos, TimeFormat timeFormat) {
        long millis = nanos / 1000000;
        // Negative values go wholly to the format's own formatter, which is passed milliseconds
        // only.
        if (nanos < 0)
            return buf.append(timeFormat.format(millis));
        UTCTimeCodec.appendUTCDate(buf, millis, timeFormat);
        if (timeFormat.hasMicro) {
            // For 1234567891 ns, millis is 1234, micros is 567 and remainingNanos is 891.
            int micros = (int) ((nanos % 1000000) / 1000);
            int remainingNanos = (int) (nanos % 1000);
            timeFormat.appendNanos(buf, micros, remainingNanos);
        }
        return buf;
    }
}
