package com.dorsavia.psrv.sched;

/**
 * Timer wake-up reason
 *
 */
enum WakeReason {
	TIMER, PROCESS_CONFIG, NONE, PLAN_AHEAD
}
