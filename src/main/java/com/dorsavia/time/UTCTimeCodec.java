/*
 * Converts between epoch milliseconds and UTC calendar fields by arithmetic alone. readUTCDate
 * checks the fields' upper bounds and sums them through dateToMillis, which UTCNanoTimeCodec also
 * uses. appendUTCDate walks back from a timestamp through four-year blocks, a day-of-year table
 * and the time-of-day units, then hands the fields to the format. The tables are built once at
 * class load and only read afterwards.
 */
package com.dorsavia.time;

import java.text.ParseException;

/**
 * Reads and writes UTC times, in millisecond precision.
 */
public class UTCTimeCodec {

    /**
     * Days elapsed before each 1-based month, so March holds 59, or 60 in a leap year; index 0 is
     * unused.
     */
    private static final int[] NB_DAYS_FOR_MONTH = { 0, 0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334 };
    private static final int[] NB_DAYS_FOR_MONTH_LEAP_YEAR = { 0, 0, 31, 60, 91, 121, 152, 182, 213, 244, 274, 305, 335 };
    /**
     * Maps a 1-based day of the year to its month, sized so the last day (365, or 366 in the leap
     * table) indexes it directly.
     */
    private static final int[] MONTHES_FOR_DAY_IN_YEAR = new int[366];
    private static final int[] MONTHES_FOR_DAY_IN_LEAP_YEAR;
    private static final long JAN_1ST_2100 = 4102444800000L;

    static {
        // Each day takes the highest month whose preceding-days count is below it: day 32 exceeds
        // 31, giving 2, while day 0 matches nothing and stays 0.
        for (int d = 0; d < MONTHES_FOR_DAY_IN_YEAR.length; d++) {
            for (int i = 12; i >= 1; i--) {
                if (d > NB_DAYS_FOR_MONTH[i]) {
                    MONTHES_FOR_DAY_IN_YEAR[d] = i;
                    break;
                }
            }
        }
        MONTHES_FOR_DAY_IN_LEAP_YEAR = new int[367];
        for (int d = 0; d < MONTHES_FOR_DAY_IN_LEAP_YEAR.length; d++) {
            for (int i = 12; i >= 1; i--) {
                if (d > NB_DAYS_FOR_MONTH_LEAP_YEAR[i]) {
                    MONTHES_FOR_DAY_IN_LEAP_YEAR[d] = i;
                    break;
                }
            }
        }
    }

    public static long readUTCDate(String date, TimeFormat dateFormat) throws ParseException {
        int[] elements = dateFormat.read(date);
        int year = elements[0], month = elements[1], day = elements[2], hour = elements[3], min = elements[4];
        int sec = elements[5], millis = elements[6];
        if (month > 12 || day > 31 || hour > 23 || min > 59 || sec > 59)
            throw new ParseException("Invalid date " + date, 0);
        return dateToMillis(year, month, day, hour, min, sec, millis);
    }

    static long dateToMillis(int year, int month, int day, int hour, int min, int sec, int millis)
            throws ParseException {
        // Years before 1970 keep only the time-of-day offset.
        if (year < 1970) {
            // date before epoch: only the time of day is kept
            return hours(hour) + mins(min) + secs(sec) + millis;
        }
        int tdays = day - 1;
        tdays += NB_DAYS_FOR_MONTH[month];
        // account for leap years since 1970: add a day for every four years
        int tyears = year - 1970;
        // Counts leap years from 1972 up to and including this year: 1973 gives (3+2)/4 = 1, and
        // 1972 also gives 1, later dropped to 0 for January and February.
        int leaps = (tyears + 2) / 4;
        // however, subtract a day every hundred years, and add back one every four hundred years
        // (effectively *not* counting years multiple of 400)
        int centuries = (year - 2000) / 100;
        // Division truncates toward zero, so years before 2100 give no centuries; 2400 gives 4 and
        // removes three days, for 2100, 2200 and 2300.
        leaps -= (centuries - (centuries / 4));
        // also, account for whither the current year (if any) is a leap year
        if (isLeapYear(year) && month < 3)
            leaps--;
        // For 2024-03-01: tyears 54, leaps 56/4 = 14, tdays 59, so 54*365 + 73 = 19783 days.
        return years(tyears) + days(tdays + leaps) + hours(hour) + mins(min) + secs(sec) + millis;
    }

    private static boolean isLeapYear(int year) {
        return year % 4 == 0 && (year % 100 != 0 || year % 400 == 0);
    }

    public static String writeUTCDate(long ts, TimeFormat dateFormat) {
        StringBuilder buf = new StringBuilder(dateFormat.getFullLength());
        appendUTCDate(buf, ts, dateFormat);
        return buf.toString();
    }

    public static StringBuilder appendUTCDate(StringBuilder buf, long ts, TimeFormat dateFormat) {
        if (ts < 0)
            return buf.append(dateFormat.format(ts));
        // split the time into blocks of four years (1461 days) since 1970
        int nbBlocks = (int) (ts / days(1461));
        long remaining = ts - (nbBlocks * days(1461));
        int year = 1970 + nbBlocks * 4;
        boolean nonLeapCenturyBlock = false;
        if (ts > JAN_1ST_2100) { // only deal with years after 2100
            // Block 32 spans 2098 to 2101, so this counts century blocks already passed; n - n/4
            // of them add back a day the 1461-day division assumed.
            int nbPastCenturyBlocks = (nbBlocks - 8) / 25;
            if (nbPastCenturyBlocks > 0) {
                // account for the non-leap century years in past blocks
                int nonLeapCenturyYears = nbPastCenturyBlocks - nbPastCenturyBlocks / 4;
                remaining += days(nonLeapCenturyYears);
            }
            int currentBlock = (nbBlocks + 1); // absolute current block
            // For nbBlocks 32, currentBlock is 33, (33 - 8) % 25 is 0 and 25 / 25 % 4 is 1, so the
            // block holding 2100 gets no leap day.
            boolean isCenturyBlock = (currentBlock - 8) % 25 == 0;
            nonLeapCenturyBlock = isCenturyBlock && (currentBlock - 8) / 25 % 4 != 0;
        }
        // a block containing a non-leap century year has no leap day
        if (nonLeapCenturyBlock) {
            if (remaining >= days(1460)) {
                year += 4;
                remaining -= days(1460);
            } else if (remaining >= days(1095)) {
                year += 3;
                remaining -= days(1095);
            } else if (remaining >= days(730)) {
                year += 2;
                remaining -= days(730);
            } else if (remaining >= days(365)) {
                year += 1;
                remaining -= days(365);
            }
        } else {
            // the third year of a block is the leap year
            if (remaining >= days(1461)) {
                year += 4;
                remaining -= days(1461);
            } else if (remaining >= days(1096)) {
                year += 3;
                remaining -= days(1096);
            } else if (remaining >= days(730)) {
                year += 2;
                remaining -= days(730);
            } else if (remaining >= days(365)) {
                year += 1;
                remaining -= days(365);
            }
        }
        int pastFullDays = (int) (remaining / days(1));
        remaining -= days(pastFullDays);
        // Made 1-based to index the month tables, so 60 whole days give day 61.
        int currentDayInYear = pastFullDays + 1;
        int month, day;
        if (isLeapYear(year)) {
            // In a leap year day 61 exceeds 60, giving month 3 and day 61 - 60 = 1.
            month = MONTHES_FOR_DAY_IN_LEAP_YEAR[currentDayInYear];
            day = currentDayInYear - NB_DAYS_FOR_MONTH_LEAP_YEAR[month];
        } else {
            month = MONTHES_FOR_DAY_IN_YEAR[currentDayInYear];
            day = currentDayInYear - NB_DAYS_FOR_MONTH[month];
        }
        int hour = (int) (remaining / hours(1));
        remaining -= hours(hour);
        int min = (int) (remaining / mins(1));
        remaining -= mins(min);
        int sec = (int) (remaining / secs(1));
        remaining -= secs(sec);
        int millis = (int) remaining;

        return dateFormat.append(buf, year, month, day, hour, min, sec, millis);
    }

    /**
     * Each unit helper scales a count to milliseconds through the next smaller one, so days(1) is
     * 86400000.
     */
    private static long secs(long amount) {
        return amount * 1000L;
    }

    private static long mins(long amount) {
        return secs(amount * 60);
    }

    private static long hours(long amount) {
        return mins(amount * 60);
    }

    private static long days(long amount) {
        return hours(amount * 24);
    }

    /**
     * Counts 365-day years only; dateToMillis adds leap days separately.
     */
    private static long years(long amount) {
        return days(amount * 365);
    }
}
