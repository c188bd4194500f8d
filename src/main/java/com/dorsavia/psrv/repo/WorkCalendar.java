package com.dorsavia.psrv.repo;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;

import java.io.File;
import java.time.LocalDate;
import java.util.Collection;

public interface WorkCalendar {
    Log __log = Logging.get(WorkCalendar.class);

    String getId();

    String getName();

    /**
     * Returns true if the passed day is a working day.
     *
     * @param day the date to check
     * @param def the default value
     * @return true if the passed day is a working day
     */
    default boolean isWorkingDay(LocalDate day, boolean def) {
        // Relies on getExceptionalDays(year) being sorted; the loop stops at the first later date.
        // Entries with year 0 take the queried year.
        for (WorkDay d : getExceptionalDays(day.getYear())) {
            try {
                LocalDate l = d.toLocalDate(day.getYear());
                // since the days are sorted, we may early exit on a greater date
                if (l.compareTo(day) > 0) {
                    return def;
                } else if (l.compareTo(day) == 0) {
                    return d.isWork();
                }
            } catch (Exception e) {
                // An entry that cannot become a date is logged and skipped, not fatal.
                __log.error(e);
            }
        }
        // Reached when no entry matches the day.
        return def;
    }

    @JsonProperty("day")
    Collection<WorkDay> getExceptionalDays();

    Collection<WorkDay> getExceptionalDays(int year);

    Config asConfig();

    default String toXML() {
        // The XML root element is "calendar".
        return asConfig().toXML("calendar");
    }

    @JsonIgnore
    File getDir();
}
