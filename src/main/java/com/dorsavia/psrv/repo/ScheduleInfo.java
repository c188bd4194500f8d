/*
 * Describes a weekly opening window as a start time, a stop time, a set of open days and a time
 * zone. It also offers static helpers for null-aware comparison, for turning day abbreviations
 * into DayOfWeek values, and for printing. WEEKDAYS and DAY_OF_WEEK_MAP are shared, unmodifiable
 * constants.
 */
package com.dorsavia.psrv.repo;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public interface ScheduleInfo {

    Set<DayOfWeek> WEEKDAYS = Collections.unmodifiableSet(Stream.of(
            DayOfWeek.MONDAY,
            DayOfWeek.TUESDAY,
            DayOfWeek.WEDNESDAY,
            DayOfWeek.THURSDAY,
            DayOfWeek.FRIDAY).collect(Collectors.toSet()));

    /**
     * Keys are the first three letters of each enum name, for example "MON" → MONDAY and "SAT" →
     * SATURDAY. toMap would throw on a duplicate key, but the seven names all differ in their
     * first three letters.
     */
    Map<String, DayOfWeek> DAY_OF_WEEK_MAP = Collections.unmodifiableMap(Stream.of(DayOfWeek.values()).
            collect(Collectors.toMap(x -> x.toString().substring(0, 3), Function.identity())));

    LocalTime getStartTime();

    LocalTime getStopTime();

    Set<DayOfWeek> getOpenDays();

    ZoneId getZoneId();

    /**
     * When both arguments are non-null, all four fields must be equal. Otherwise the result is
     * true only when both are null.
     */
    static boolean areEquals(ScheduleInfo one, ScheduleInfo other){
        if(one != null && other != null){
            return one.getOpenDays().equals(other.getOpenDays()) &&
                    one.getStartTime().equals(other.getStartTime()) &&
                    one.getStopTime().equals(other.getStopTime()) &&
                    one.getZoneId().equals(other.getZoneId());
        }
        return one == other;
    }

    /**
     * Matching is exact against the upper-case three-letter keys, so "WED" gives WEDNESDAY. A null
     * array gives an empty set.
     */
    static Set<DayOfWeek> parseDays(String... days){
        if(days == null){
            return Collections.emptySet();
        }
        return Stream.of(days).map(DAY_OF_WEEK_MAP::get)
                .collect(Collectors.toSet());
    }

    static String toString(ScheduleInfo scheduleInfo){
        if(scheduleInfo == null){
            return "null";
        } else {
            return "[ScheduleInfo startTime="+
                    scheduleInfo.getStartTime()+" stopTime="+scheduleInfo.getStopTime()+" openDays="+
                    scheduleInfo.getOpenDays()+" zoneId="+scheduleInfo.getZoneId()+"]";
        }
    }

    default boolean isWorkDay(LocalDate localDate) {
        return getOpenDays().contains(localDate.getDayOfWeek());
    }
}
