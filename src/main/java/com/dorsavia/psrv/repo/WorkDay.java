/*
 * Describes one exceptional calendar day, either a working day or a day off, with a year that may
 * be zero. Zero means the day recurs and takes its year from the caller when converted to a
 * LocalDate.
 */
package com.dorsavia.psrv.repo;

import java.time.LocalDate;

import org.jetbrains.annotations.NotNull;

public interface WorkDay extends Comparable<WorkDay> {
    String getLabel();

    int getYear();

    int getMonth();

    int getDay();

    boolean isWork();

    /**
     * For example, year 0 with month 12 and day 25 gives 25 December of defaultYear. Invalid month
     * or day values make LocalDate.of throw.
     */
    default LocalDate toLocalDate(int defaultYear) {
        int year = getYear();
        if (year == 0) {
            year = defaultYear;
        }
        return LocalDate.of(year, getMonth(), getDay());
    }

    @Override
    default int compareTo(@NotNull WorkDay o) {
        int mm = getMonth(), om = o.getMonth();
        if (mm != om) {
            return mm - om;
        }
        int my = getYear(), oy = o.getYear();
        if (my != oy) {
            return my - oy;
        }
        return getDay() - o.getDay();
    }
}
