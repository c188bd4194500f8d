/*
 * Callback contract with a single hook that starts a process by id.
 */
package com.dorsavia.psrv.sched;

public interface CronHook {
	void startProcess(String processId);
}
