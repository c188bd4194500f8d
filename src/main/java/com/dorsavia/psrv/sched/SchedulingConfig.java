/*
 * Mutable per-process scheduling settings with a fixed process id. update copies every other field
 * from another config and reports whether the schedule itself changed, which tells callers to
 * reschedule.
 */
package com.dorsavia.psrv.sched;

import com.dorsavia.psrv.repo.ScheduleInfo;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Objects;

public class SchedulingConfig {
	public final String processId;

    ScheduleInfo scheduleInfo;

	int maxRetries = 0;
	
    boolean processEnabled;

	Collection<String> dependencies;

	boolean task;
	
	public SchedulingConfig(String processId, ScheduleInfo scheduleInfo, int maxRetries, boolean task, boolean processEnabled) {
		this.processId = processId;
		this.scheduleInfo = scheduleInfo;
		this.maxRetries = maxRetries;
		this.task = task;
		this.dependencies = Collections.emptyList();
		this.processEnabled = processEnabled;
	}
	
	/**
	 * Arrays.asList gives a fixed-size list backed by the varargs array; returns this for
	 * chaining.
	 */
	public SchedulingConfig deps(String...ids) {
		dependencies = Arrays.asList(ids);
		return this;
	}

	public void setDependencies(Collection<String> dependencies) {
		this.dependencies = dependencies;
	}

	/**
	 * A disabled config has a null schedule, so an update from or to it asks for a reschedule
	 * whenever the other schedule is non-null.
	 */
	public static SchedulingConfig disabled(String processId) {
		return new SchedulingConfig(processId, null, 0, false, false);
	}
	
	public boolean update(SchedulingConfig other) {
		boolean needReschedule = !Objects.equals(scheduleInfo, other.scheduleInfo);
		scheduleInfo = other.scheduleInfo;
		maxRetries = other.maxRetries;
		task = other.task;
		this.dependencies = other.dependencies;
		this.processEnabled = other.processEnabled;
		return needReschedule;
	}

	public String getProcessId() {
		return processId;
	}
}
