/*
 * Builds the up and down events of a daily start/stop schedule for a few days around now, and
 * answers which event comes next or came last. from picks the dates and TimeEvent.from turns each
 * date into its start event and then its stop event. The dates are sorted, so nextEvent can take
 * the first later event in list order. The state at the beginning is true when the start time is
 * later than the stop time, meaning a window that crosses midnight.
 */
package com.dorsavia.psrv.sched;

import com.dorsavia.psrv.repo.ScheduleInfo;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.temporal.TemporalAdjusters;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import static com.dorsavia.psrv.sched.PState.DOWN;
import static com.dorsavia.psrv.sched.PState.UP;
import static java.time.DayOfWeek.FRIDAY;
import static java.time.DayOfWeek.MONDAY;
import static java.time.DayOfWeek.SATURDAY;
import static java.time.DayOfWeek.SUNDAY;
import static java.time.DayOfWeek.THURSDAY;
import static java.time.DayOfWeek.TUESDAY;
import static java.time.DayOfWeek.WEDNESDAY;
import static java.time.Instant.MAX;
import static java.time.Instant.ofEpochMilli;
import static java.util.Collections.unmodifiableSet;
import static java.util.stream.Collectors.toList;
import static java.util.stream.Collectors.toSet;

public class Schedule {
    private final boolean stateAtBeginning;
    private final List<TimeEvent> events;

    public Schedule(boolean stateAtBeginning, List<TimeEvent> events) {
        this.stateAtBeginning = stateAtBeginning;
        this.events = events;
    }

    /**
     * The reference date passed on is yesterday in the schedule's zone. The check throws
     * IllegalStateException when events exist but all lie before now; an empty list passes.
     */
    public static Schedule from(ScheduleInfo scheduleInfo, Instant now) {
        boolean firstState = scheduleInfo.getStartTime().isAfter(scheduleInfo.getStopTime());
        LocalDate today = LocalDate.from(now.atZone(scheduleInfo.getZoneId()));
        List<LocalDate> significantDates = getSignificantDates(scheduleInfo, today.minusDays(1));

        List<TimeEvent> events = significantDates.stream()
                .flatMap(d -> TimeEvent.from(d, scheduleInfo).stream())
                .collect(toList());

        if(!events.isEmpty() && events.stream().allMatch(e -> e.instant.isBefore(now))) {
            throw new IllegalStateException("Wrong events found: " + events);
        }

        return new Schedule(firstState, events);
    }

    /**
     * HashSet iteration order is unspecified, which is why each stream over this set is sorted
     * before use.
     */
    private static final Set<DayOfWeek> ALL_DAYS = unmodifiableSet(Stream.of(SATURDAY, SUNDAY, MONDAY, TUESDAY, WEDNESDAY, THURSDAY, FRIDAY).collect(toSet()));

    // Work days around the given date, up to the day after the next work day following tomorrow
    private static List<LocalDate> getSignificantDates(ScheduleInfo scheduleInfo, LocalDate today) {
        LocalDate startDate = today.minusDays(2);
        LocalDate tomorrow = today.plusDays(1);
        Set<DayOfWeek> openingDays = ALL_DAYS;
        // next(d) yields reference+1 to reference+7. Only dates after tomorrow that are work days
        // are kept. The earliest one plus a day is the exclusive end, or reference+8 when none
        // qualifies.
        LocalDate stopDate = openingDays.stream()
                .map(d -> today.with(TemporalAdjusters.next(d)))
                .sorted()
                .filter(tomorrow::isBefore)
                .filter(scheduleInfo::isWorkDay)
                .findFirst()
                .orElse(today.plusDays(7))
                .plusDays(1);

        // A weekday that the reference falls on adds the reference and reference+7; any other
        // weekday adds its previous and next occurrence. So every date from reference-6 to
        // reference+7 appears once. If every day is a work day, stopDate is reference+3 and the
        // result is reference-1 to reference+2.
        return openingDays.stream()
                .flatMap(d -> {
                    LocalDate previous = today.with(TemporalAdjusters.previous(d));
                    LocalDate nextOrSame = today.with(TemporalAdjusters.nextOrSame(d));
                    LocalDate next = today.with(TemporalAdjusters.next(d));
                    if(next.isEqual(nextOrSame)) {
                        return Stream.of(previous, next);
                    } else {
                        return Stream.of(nextOrSame, next);
                    }
                })
                .sorted()
                .filter(startDate::isBefore)
                .filter(stopDate::isAfter)
                .filter(scheduleInfo::isWorkDay)
                .collect(toList());
    }

    /**
     * The state holding before an event is the opposite of the state that event switches to.
     */
    public static PState expectedState(TimeEvent nextEvent) {
        return nextEvent.state.isUp() ? DOWN : UP;
    }

    /**
     * Returns the first event strictly after now in list order. After the last event it returns an
     * event at Instant.MAX, whose state is built from the negated start state.
     */
    public TimeEvent nextEvent(final Instant now) {
        return events.stream()
                .filter(e -> now.isBefore(e.instant))
                .findFirst()
                .orElse(new TimeEvent(MAX, PState.of(!stateAtBeginning)));
    }

    public Optional<TimeEvent> nextEvent(final Instant now, PState nextState) {
        return events.stream()
                .filter(e -> now.isBefore(e.instant) && e.state == nextState)
                .findFirst();
    }

    /**
     * Returns null, not an empty Optional, when no later DOWN event exists.
     */
    public Instant nextScheduledDownTime(Instant now) {
        return nextEvent(now, PState.DOWN).map(TimeEvent::instant).orElse(null);
    }

    /**
     * Takes the latest event strictly before now regardless of list order, or the epoch when none
     * is earlier.
     */
    public Instant currentScheduleEventTime(Instant now) {
        Optional<Instant> evt = events.stream().map(TimeEvent::instant).filter(now::isAfter).max(Comparator.naturalOrder());
        return evt.orElse(ofEpochMilli(0));
    }
}
