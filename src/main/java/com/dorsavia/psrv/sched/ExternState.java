package com.dorsavia.psrv.sched;

import java.time.Instant;
import java.util.Optional;

/**
 * Abstracts the clock, the next event lookup and the action mapping used by the CronEngine.
 */
public
interface ExternState {

    /**
     * Gets the next event to schedule
     * @param schedule the schedule which should be used
     * @return Optional containing next event, or empty if there is no event.
     */
    Optional<TimeEvent> nextEvent(Schedule schedule);

    /**
     * The action which should be taken to put the process into the newState
     * @param newState The target state of the process
     * @return The action to execute
     */
    Action getAction(PState newState);

    /**
     * The current time
     * @return the current instant
     */
    Instant now();

    /**
     * True if CronEngine should ignore the action, or keep it asleep
     */
    boolean ignoreAction();

    enum Action {
        START_PROCESS, STOP_PROCESS, NOTHING;

        /**
         * UP maps to START_PROCESS and DOWN to STOP_PROCESS. NOTHING is never returned here.
         */
        static Action fromState(PState state) {
            switch (state) {

                case UP:
                    return START_PROCESS;
                case DOWN:
                    return STOP_PROCESS;
            }
            // Reached for any state other than UP or DOWN.
            throw new IllegalStateException("unexpected state: " + state);
        }
    }

}
