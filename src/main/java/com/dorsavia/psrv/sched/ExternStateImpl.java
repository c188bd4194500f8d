/*
 * Decides, for one process at one fixed instant, the next schedule event to plan and the action to
 * take now. It works from a snapshot of host state, process state, retry limit, failure window,
 * wake reason and a disable-until time, all set once in the constructor. nextEvent gives no event
 * for an unmapped process or a down host. Tasks take the schedule's next UP directly, while
 * processes turn it into a concrete start instant. getAction runs the expected state through a
 * fixed chain of guards before mapping it to an action.
 */
package com.dorsavia.psrv.sched;

import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;

import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

class ExternStateImpl implements ExternState {

    private static final Log log = Logging.get(CronEngine.class);

    final HostState host;
    final ProcessState process;
    final Instant disableUntil;

    private final Instant now;
    private final int maxRetries;
    private final Duration failureWindow;
    private final boolean task;
    private final WakeReason wakeReason;
    private final String hostId;

    public ExternStateImpl(HostState host, String hostId, ProcessState process, Instant now, int maxRetries, Duration failureWindow, WakeReason wakeReason, boolean task, Instant disableUntil) {
        this.host = host;
        this.hostId = hostId;
        this.process = process;
        this.now = now;
        this.maxRetries = maxRetries;
        this.failureWindow = failureWindow;
        this.wakeReason = wakeReason;
        this.task = task;
        this.disableUntil = disableUntil;
    }

    @Override
    public Optional<TimeEvent> nextEvent(Schedule schedule) {

        // The unmapped check comes first, so host.state is only read for a process that has a host
        // ID.
        if (hostId == null) {
            log.info("Process " + process.lastState.processId + " is not mapped to a host.");
            return Optional.empty();

        } else if (!host.state) {
            log.info("Cancelling next event for process " + process.lastState.processId + " because host " + hostId + " is down.");
            return Optional.empty();
        }

        // Tasks only look for the next UP transition; processes go through the start-instant and
        // stop-window logic below.
        return task
               ? taskNextEvent(schedule)
               : processNextEvent(schedule);
    }


    private Optional<TimeEvent> taskNextEvent(Schedule schedule) {
        return schedule.nextEvent(now, PState.UP);
    }

    private Optional<TimeEvent> processNextEvent(Schedule schedule) {

        TimeEvent nextEvent = schedule.nextEvent(now);

        // Instant.MAX means the schedule has no upcoming event; it is still returned as a present
        // Optional, not an empty one.
        if (nextEvent.instant == Instant.MAX) {
            log.info("No next event found for process [%s]", process.lastState.processId);
            return Optional.of(nextEvent);
        }

        switch (nextEvent.state) {
            case UP: {
                // The start is moved to the latest readiness instant plus delay, and the schedule
                // is asked again from there. If the next event after that is a stop, the window is
                // still open and an UP at the delayed instant is proposed. Otherwise the
                // schedule's event after the delayed start is returned instead.
                Instant upSignal = processUpSignal(nextEvent.instant);
                TimeEvent supposedStopEvent = schedule.nextEvent(upSignal);
                if (supposedStopEvent.state.isDown()) {
                    return maybeUpEvent(upSignal);
                }

                return Optional.of(supposedStopEvent);
            }
            case DOWN: {
                // verify if process is stopped AND schedule is still disabled (missed the UP event)
                boolean shouldStart = process.state.isDown()
                                      && !maxRetriesExceeded(true);

                // Example: now 10:00, disableUntil 10:30, stop at 18:00, earlier host and process
                // instants, startDelay 0, not PLAN_AHEAD. processUpSignal gives 10:30, which lies
                // strictly between now and 18:00, so an UP at 10:30 is proposed.
                Instant scheduledStopEvent = nextEvent.instant;
                if (shouldStart) {
                    Instant instant = processUpSignal(disableUntil);
                    if (now.isBefore(instant) && instant.isBefore(scheduledStopEvent))
                        return maybeUpEvent(instant);
                }

                return Optional.of(nextEvent);
            }
            default:
                throw new IllegalStateException("unsupported state: " + nextEvent.state);
        }
    }

    /**
     * Empty when any dependency is not ready, so no UP is planned from this evaluation.
     */
    private Optional<TimeEvent> maybeUpEvent(Instant upSignal) {
        if (!isDependencyReady()) {
            return Optional.empty();
        }
        return Optional.of(new TimeEvent(upSignal, PState.UP));
    }

    private boolean isDependencyReady() {
        List<String> notReady = process.dependenciesNotReady();
        boolean ready = notReady.isEmpty();
        if (!ready) {
            log.info("[%s] Dependencies are not ready: %s ", process.lastState.processId, notReady);
        }
        return ready;
    }

    @Override
    public Action getAction(PState expectedNow) {
        if (wakeReason == WakeReason.NONE)
            // processNextEvent is in fact a peek on the schedule, no action is needed
            return Action.NOTHING;

        String processId = process.lastState.processId;

        if (!host.state) {
            String verb = expectedNow.isUp() ? "started" : "stopped";
            log.warn("Process " + processId + " cannot be " + verb + " because host " + hostId + " is down.");
            return Action.NOTHING;
        }

        // Guard order matters: host down, already in state, retries, disable window, config-driven
        // stop, then dependencies; the first match wins.
        if (expectedNow == process.state) {
            log.info("Process " + processId + " is already " + expectedNow);
            return Action.NOTHING;
        }

        // Passes false so the detailed failure-count message is not logged; the warning below is
        // logged instead.
        if (expectedNow.isUp() && maxRetriesExceeded(false)) {
            log.warn("Process " + processId + " cannot be started because max retries exceeded.");
            return Action.NOTHING;
        }

        if (expectedNow.isUp() && now.isBefore(disableUntil)) {
            log.info("Process " + processId + " schedule is disabled until " + disableUntil);
            return Action.NOTHING;
        }

        // A stop that comes from a process config change is not applied now.
        if (expectedNow.isDown() && wakeReason == WakeReason.PROCESS_CONFIG) {
            log.info("Process " + processId + " stop time change will only be taken into account the next day.");
            return Action.NOTHING;
        }

        if (expectedNow.isUp() && !isDependencyReady()) {
            log.info("Process " + processId + " cannot be started because dependencies are not ready.");
            return Action.NOTHING;
        }

        return Action.fromState(expectedNow);
    }

    /**
     * Takes the latest of host instant, process instant, scheduled start and the latest dependency
     * ready time (MIN with no deps). PLAN_AHEAD adds 1 ms; other wake reasons add startDelay.
     * Example: scheduled 09:00, host 08:00, process 09:05, dep ready 08:30, startDelay 2000 gives
     * 09:05:02.
     */
    private Instant processUpSignal(Instant scheduledStartTime) {
        Instant depReady = process.deps.stream().map(p -> p.ready).max(Comparator.naturalOrder()).orElse(Instant.MIN);
        Instant instant = Collections.max(Arrays.asList(host.instant, process.instant, scheduledStartTime, depReady));

        if (wakeReason == WakeReason.PLAN_AHEAD) {
            return instant.plusMillis(1L);
        } else {
            instant = instant.plusMillis(process.startDelay);
            if (log.isDebugEnabled())
                log.debug("now=" + now +
                          " Next up signal with scheduledStartTime=" + scheduledStartTime +
                          " process.instant=" + process.instant +
                          " delay=" + process.startDelay + " => " + instant);

            return instant;
        }
    }

    /**
     * Returns instant while it is still after now, otherwise next.
     */
    private Optional<Instant> whichNext(Instant instant, Instant next) {
        return now.isBefore(instant)
               ? Optional.of(instant)
               : Optional.of(next);
    }

    private boolean maxRetriesExceeded(boolean explain) {
        // A maxRetries of -1 turns the limit off.
        if (maxRetries == -1) {
            return false;
        }

        long failureCount = process.failureCountSince(now.minus(failureWindow));

        // Failures are counted strictly after now minus the window. Example: with maxRetries 3,
        // four failures exceed the limit, three do not.
        if (failureCount > maxRetries) {
            if (explain) {
                log.info("Ignoring start of process " + process.lastState.processId + ": Detected " + failureCount + " failures " +
                         "during the last " + CronEngine.humanDuration(failureWindow) + "(" + maxRetries + " max retries allowed)");
            }
            return true;
        }

        return false;
    }

    @Override
    public Instant now() {
        return now;
    }

    @Override
    public boolean ignoreAction() {
        // True when there was no real wake-up or the process has no host.
        return wakeReason == WakeReason.NONE
               || hostId == null;
    }
}
