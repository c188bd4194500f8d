/*
 * Holds whether a host is up and an instant used in scheduling.
 */
package com.dorsavia.psrv.sched;

import java.time.Instant;

class HostState {
    boolean state;
    Instant instant;

    public HostState(boolean state, Instant instant) {
        this.state = state;
        this.instant = instant;
    }
}
