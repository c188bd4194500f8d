/*
 * Holds a daily start and stop time, a time zone, the open weekdays and an optional work calendar.
 * isWorkDay first decides a date by its weekday, then lets the calendar, when present, make the
 * final call with that weekday answer as its default.
 */
package com.dorsavia.psrv.repo.impl;

import com.dorsavia.psrv.repo.ScheduleInfo;
import com.dorsavia.psrv.repo.WorkCalendar;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.Set;

public class DefaultScheduleInfo implements ScheduleInfo {
    private final LocalTime startTime;
    private final LocalTime stopTime;
    private final ZoneId zoneId;
    private final WorkCalendar calendar;
    /**
     * Stored as given, not copied, and returned as-is by getOpenDays.
     */
    private final Set<DayOfWeek> openDays;

    public DefaultScheduleInfo(LocalTime startTime, LocalTime stopTime, Set<DayOfWeek> openDays, ZoneId zoneId) {
        // Without a calendar, isWorkDay depends only on the weekday.
        this(startTime, stopTime, openDays, zoneId, null);
    }

    public DefaultScheduleInfo(LocalTime startTime, LocalTime stopTime, Set<DayOfWeek> openDays, ZoneId zoneId, WorkCalendar calendar) {
        this.startTime = startTime;
        this.stopTime = stopTime;
        this.openDays = openDays;
        this.zoneId = zoneId;
        this.calendar = calendar;
    }

    @Override
    public LocalTime getStartTime() {
        return startTime;
    }

    @Override
    public LocalTime getStopTime() {
        return stopTime;
    }

    @Override
    public Set<DayOfWeek> getOpenDays() {
        return openDays;
    }

    @Override
    public ZoneId getZoneId() {
        return zoneId;
    }

    @Override
    public boolean isWorkDay(LocalDate localDate) {
        // E.g. a Saturday absent from openDays gives defaultUp false; with a calendar,
        // isWorkingDay receives false and its answer is returned unchanged.
        boolean defaultUp = openDays.contains(localDate.getDayOfWeek());
        if (calendar == null)
            return defaultUp;
        else
            return calendar.isWorkingDay(localDate, defaultUp);
    }

}
