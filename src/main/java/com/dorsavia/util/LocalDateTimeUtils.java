package com.dorsavia.util;

import java.time.LocalDate;
import java.time.LocalTime;

public final class LocalDateTimeUtils {

    private LocalDateTimeUtils() {
    }

    /**
     * From java.time to int
     *
     * @param date the date
     * @return YYYYMMDD
     */
    public static int localDateToInt(LocalDate date) {
        // Month 3, day 7 of year Y gives Y * 10000 + 307.
        return (date.getYear() * 10000) + (date.getMonthValue() * 100) + date.getDayOfMonth();
    }

    /**
     * From int to java.time
     *
     * @param intD YYYYMMDD
     * @return YYYY-MM-DD
     */
    public static LocalDate intToLocalDate(int intD) {
        // Checked only when assertions are enabled.
        assert intD > 20000000;
        return LocalDate.of(intD / 10000, intD / 100 % 100, intD % 100);
    }

    /**
     * From java.time to long
     *
     * @param time the time
     * @return HHMMSSnnnnnnnnn
     */
    public static long localTimeToLong(LocalTime time) {
        // 10e12 is 1e13, so 13:45:30.5 gives 134530500000000.
        return (time.getHour() * (long) 10e12) + (time.getMinute() * (long) 10e10) + (time.getSecond() * (long) 10e8) + time.getNano();
    }

    /**
     * From long to java.time
     *
     * @param longT HHMMSSnnnnnnnnn
     * @return HH:MM:SS.sss_sss_sss
     */
    public static LocalTime longToLocalTime(long longT) {
        // HHMMSSnnnnnnnnn
        int hour = (int) (longT / (long) 10e12);
        int min = (int) (longT / (long) 10e10) % 100;
        int sec = (int) (longT / (long) 10e8) % 100;
        // The last nine digits are the nanoseconds.
        int nano = (int) (longT % (long) 10e8);
        return LocalTime.of(hour, min, sec, nano);
    }
}
