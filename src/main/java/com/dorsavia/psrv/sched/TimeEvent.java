/*
 * Pairs an instant with the state a process switches to at that instant. from turns a date plus a
 * daily schedule into its start and stop events in the schedule's zone.
 */
package com.dorsavia.psrv.sched;

import com.dorsavia.psrv.repo.ScheduleInfo;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.List;

import static java.time.Instant.MAX;
import static java.util.Objects.requireNonNull;

public class TimeEvent {
    public final Instant instant;
    public final PState state;
    static final TimeEvent NEVER = new TimeEvent(MAX, PState.DOWN);

    public TimeEvent(Instant instant, PState state) {
        this.instant = requireNonNull(instant);
        this.state = requireNonNull(state);
    }

    public Instant instant() {
        return instant;
    }

    public PState state() {
        return state;
    }

    public PState previousState() {
        return state.isUp() ? PState.DOWN : PState.UP;
    }

    static List<TimeEvent> from(LocalDate date, ScheduleInfo scheduleInfo) {

        LocalDateTime startTime = LocalDateTime.of(date, scheduleInfo.getStartTime());
        LocalDateTime stopTime = LocalDateTime.of(date, scheduleInfo.getStopTime());
        // A stop time earlier than the start moves to the next day; 22:00 to 06:00 ends the
        // following morning. Equal times give two events at the same instant.
        if(stopTime.isBefore(startTime)) {
            stopTime = stopTime.plusDays(1);
        }

        ZoneId zoneId = scheduleInfo.getZoneId();
        // With a null preferred offset, ofLocal takes the earlier offset in a daylight-saving
        // overlap and moves times in a gap forward by the gap length.
        return Arrays.asList(
            new TimeEvent(ZonedDateTime.ofLocal(startTime, zoneId, null).toInstant(), PState.UP),
            new TimeEvent(ZonedDateTime.ofLocal(stopTime,  zoneId, null).toInstant(),  PState.DOWN)
        );
    }

    @Override
    public String toString() {
        // Prints the instant in the system default zone, not the schedule's zone.
        return "TimeEvent{" +
                "instant=" + ZonedDateTime.ofInstant(instant, ZoneId.systemDefault()) +
                ", state=" + state +
                '}';
    }
}
