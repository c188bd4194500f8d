/*
 * Callbacks to reschedule a process at an instant, cancel a task and set a process state.
 */
package com.dorsavia.psrv.sched;

import java.time.Instant;

public interface SideEffects {
    void rescheduleProcess(String processId, Instant instant);
    void cancelTask(String processId);
    void setProcessState(String processId, boolean state);
}
