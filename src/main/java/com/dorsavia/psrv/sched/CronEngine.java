/*
 * CronEngine keeps one Task per scheduled process id and re-evaluates it on config events, host
 * and process status reports, timer wake-ups and dependency readiness. Each re-evaluation builds
 * an ExternState from the shared maps (processToHost, hostStatus, processStatus, manualStop) and
 * recomputes the next schedule event. It then asks sideEffects to reschedule or cancel the timer,
 * and to start or stop the process when the state's action calls for it. When a host connects, its
 * tasks are re-evaluated in a sorted order, with consecutive starts spaced by batchStartDelay.
 * Host lookups stay empty until processMappingChanged supplies a mapping.
 */
package com.dorsavia.psrv.sched;

import com.dorsavia.agent.EProcessStatus;
import com.dorsavia.fmk2.util.evt.ListEvent;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.psrv.ProcessServer;
import com.dorsavia.psrv.ProcessStatus;
import com.dorsavia.psrv.agent.HostStatus;
import com.dorsavia.psrv.repo.ProcessType;
import com.dorsavia.psrv.repo.ScheduleInfo;
import com.dorsavia.psrv.util.process.ProcessDependencySort;
import com.dorsavia.util.Python;

import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.function.LongSupplier;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

public class CronEngine {

	private static final Log log = Logging.get(CronEngine.class);

	/**
	 * Holds a process's config and the last trigger instant handed to sideEffects, so an unchanged
	 * trigger does not reschedule the timer twice.
	 */
	class Task {
		private Instant nextEvent;
		/**
		 * Once set, this stays true until the next rescheduleAndSetState consumes it; that call
		 * then skips only the timer update and still evaluates start/stop.
		 */
		private boolean skipReschedule; // see updateFrom, this is temporary
											// and skip a reschedule

		private final SchedulingConfig config;

		Task(SchedulingConfig config) {
			this.config = config;
		}

		Task updateFrom(SchedulingConfig other) {
			// if nothing changed, do not reschedule
			skipReschedule |= !(config.update(other));
			return this;
		}

		void wakeUp(Instant now) {
			rescheduleAndSetState(now, WakeReason.TIMER);
		}

		/**
		 * msOffsetForStart is added only when a new timer is actually set; the trigger stored in
		 * the field excludes it.
		 */
		private void rescheduleAndSetState(Instant now, WakeReason reason, long msOffsetForStart) {
			String processId = config.processId;

			boolean reschedule = true;
			if (skipReschedule) {
				reschedule = false;
				skipReschedule = false;
			}

			ExternState state = toExternState(now, processId, reason);

			TimeEvent nextEvent = updateScheduleNextEvent(state, reschedule, msOffsetForStart);

			// Returning here still leaves the timer updated above, so the schedule keeps advancing
			// even when no start or stop is wanted.
			if (state.ignoreAction())
				return;

			PState expected = Schedule.expectedState(nextEvent);
			log.info("Given processId=%s nextEvent=%s => expectedState=%s", processId, nextEvent, expected);

			switch (state.getAction(expected)) {
			case START_PROCESS:
				sideEffects.setProcessState(processId, true);
				break;
			case STOP_PROCESS:
				sideEffects.setProcessState(processId, false);
				break;
			default:
				break;
			}
		}

		private void rescheduleAndSetState(Instant now, WakeReason reason) {
			rescheduleAndSetState(now, reason, 0);
		}

		private TimeEvent stableNextEvent(Instant now) {
			ExternState state = toExternState(now, config.processId, WakeReason.PLAN_AHEAD);
			Schedule schedule = Schedule.from(config.scheduleInfo, state.now());
			return state.nextEvent(schedule).orElse(TimeEvent.NEVER);
		}

		/**
		 * The local nextEvent shadows the field: it starts as the raw schedule event and, for
		 * non-task processes that were rescheduled, becomes the ExternState-filtered event.
		 */
		private TimeEvent updateScheduleNextEvent(ExternState state, boolean reschedule, long msOffsetForStart) {
			Schedule schedule = Schedule.from(config.scheduleInfo, state.now());
			TimeEvent nextEvent = schedule.nextEvent(state.now());

			if (reschedule) {
				TimeEvent nextSchedule = state.nextEvent(schedule).orElse(TimeEvent.NEVER);
				Instant nextTrigger = nextSchedule.instant;

				// Comparing against the stored un-offset trigger means a change of offset alone
				// never reschedules.
				if (!Objects.equals(nextTrigger, this.nextEvent)) {
					this.nextEvent = nextTrigger;
					// An Instant.MAX trigger cancels the timer instead of scheduling one.
					if (nextTrigger == Instant.MAX) {
						log.info("Cancelling task for processId=%s", config.processId);
						sideEffects.cancelTask(config.processId);

					} else {
						nextTrigger = nextTrigger.plusMillis(msOffsetForStart);
						log.info("Scheduling processId=%s to [%s] at %s", config.processId, expectedAction(nextSchedule),
								ZonedDateTime.ofInstant(nextTrigger, ZoneId.systemDefault()));
						sideEffects.rescheduleProcess(config.processId, nextTrigger);
						if (!config.task) {
							// for processes, the expected state follows the rescheduled event
							nextEvent = nextSchedule;
						}
					}
				}
			}

			return nextEvent;
		}

		/**
		 * The expected current state is the inverse of the next event: if the next event brings
		 * the process down, it should be up now.
		 */
		public PState expectedCurrentState(Instant now) {
			Schedule schedule = Schedule.from(config.scheduleInfo, now);
			PState nextState = schedule.nextEvent(now).state;
			// if next event is SHOULD_BE_DOWN, it means that we should be UP
			return nextState.invert();
		}

		/**
		 * Epoch millis of the schedule event that began the current state.
		 */
		public long currentStateStartTime(Instant now) {
			Schedule schedule = Schedule.from(config.scheduleInfo, now);
			return schedule.currentScheduleEventTime(now).toEpochMilli();
		}

		Instant getProcessScheduledDownTime(Instant now) {
			Schedule schedule = Schedule.from(config.scheduleInfo, now);
			return schedule.nextScheduledDownTime(now);
		}

		private String expectedAction(TimeEvent event) {
			// Both strings are five characters long.
			return event.state.isUp() ? "start" : " stop"; // space added
															// intentionally
		}

		void removed() {
			sideEffects.cancelTask(config.processId);
		}

		/**
		 * A host that is unmapped or has never reported falls back to HOST_OFF; a missing
		 * ProcessState is created on the spot.
		 */
		private ExternState toExternState(Instant now, String processId, WakeReason reason) {
			String hostId = processToHost.get(processId);
			HostState host = hostStatus.getOrDefault(hostId, HOST_OFF);
			ProcessState process = getProcessState(processId);
			return new ExternStateImpl(host, hostId, process, now, config.maxRetries, failureWindow,
									   reason, config.task, getDisabledUntil(processId, config.task));
		}

		/**
		 * Tasks are never disabled. For a process, a manual stop disables it until the schedule's
		 * next event after the stop, but only if that event is a down: stopped at 10:00 with a
		 * down at 18:00 gives 18:00; if the next event is an up, it stays Instant.MIN.
		 */
		private Instant getDisabledUntil(String processId, boolean task) {
			if (task)
				return Instant.MIN;

			Instant lastStop = manualStop.apply(processId);
			Instant disableUntil = Instant.MIN;
			if (lastStop != Instant.MIN) {
				log.info("Process %s has been manually stopped at %s", processId, lastStop);
				Schedule schedule = Schedule.from(config.scheduleInfo, lastStop);
				TimeEvent timeEvent = schedule.nextEvent(lastStop);
				if (timeEvent.state.isDown()) {
					disableUntil = timeEvent.instant;
				}
			}
			return disableUntil;
		}
	}

	/**
	 * Disconnected state stamped Instant.MIN, used for hosts with no recorded status.
	 */
	private static final HostState HOST_OFF = new HostState(false, Instant.MIN);

	/**
	 * Keyed by process id; only enabled processes with schedule info keep an entry, because
	 * computeTask returns null and removes the entry otherwise.
	 */
	private final Map<String, Task> processesSchedule = new HashMap<>();
	private final Duration failureWindow;
	private final ProcessServer srv;
	private final SideEffects sideEffects;
	private final LongSupplier delaySupplier;
	private final long batchStartDelay;

	/**
	 * Replaced as a whole by processMappingChanged; empty until then.
	 */
	private Map<String, String> processToHost = Collections.<String, String> emptyMap();
	/**
	 * Instant.MIN means the process was never manually stopped.
	 */
	private Function<String, Instant> manualStop = __ -> Instant.MIN;

	private final Map<String, HostState> hostStatus = new HashMap<>();
	/*
	 * The status expected in the servers
	 */
	private final Map<String, ProcessState> processStatus = new HashMap<>();

	public CronEngine(ProcessServer srv, SideEffects sideEffects, Duration failureWindow, LongSupplier delaySupplier,  long batchStartDelay) {
		this.srv = srv;
		this.sideEffects = sideEffects;
		this.failureWindow = failureWindow;
		this.delaySupplier = delaySupplier;
		this.batchStartDelay = batchStartDelay;
	}

	/**
	 * Disconnection only records the state. On connection, delays are computed over the whole
	 * ordered task list, but only tasks mapped to this host are re-evaluated.
	 */
	public void hostStatusChanged(Instant now, String hostId, HostStatus status) {
        log.info("hostStatusChanged  " + hostId + "=" + status);
        boolean connected = status.equals(HostStatus.connected);
        hostStatus.put(hostId, new HostState(connected, now));
        if (connected) {
            List<Task> tasks = tasksInOrder(now);
            long[] delays = computeDelays(now, tasks);
            for (int i = 0; i < tasks.size(); i++) {
                Task task = tasks.get(i);
                long offset = delays[i];
                if (Objects.equals(hostId, processToHost.get(task.config.processId))) {
                    task.rescheduleAndSetState(now, WakeReason.NONE, offset);
                }
            }
        }
	}

    @NotNull
    private List<Task> tasksInOrder(Instant now) {
        List<Task> dependencyOrder = dependencySortedProcessesSchedule();
        // Sort key is each task's stable next event: up events before down events (false sorts
        // before true), then the earliest instant, with ties broken by position in dependency
        // order.
        Comparator<Task> comparator = Comparator.comparing((Task t) -> t.stableNextEvent(now), Comparator.comparing((TimeEvent t) -> t.state().isDown()).thenComparing(TimeEvent::instant)).thenComparing(dependencyOrder::indexOf);
        List<Task> tasks = dependencyOrder.stream().sorted(comparator).collect(Collectors.toList());
        if (log.isDebugEnabled()) {
            for (Task task : tasks) {
                log.info("task: " + task.config.processId + " => " + task.stableNextEvent(now));
            }
        }
        return tasks;
    }

    /**
     * delays[0] stays 0; each later delay is derived from its predecessor pair and carries the
     * previous delay forward.
     */
    private long[] computeDelays(Instant now, List<Task> tasks) {
        List<TimeEvent> events = tasks.stream().map(t -> t.stableNextEvent(now)).collect(Collectors.toList());
        long[] delays = new long[events.size()];
        long delay = 0;
        for (int i = 1; i < events.size(); i++) {
            TimeEvent previous = events.get(i - 1);
            TimeEvent current = events.get(i);
            delay = getOffset(previous, current, delay);
            delays[i] = delay;
        }
        return delays;
    }

    /**
     * With batchStartDelay 5000 and ups at T, T and T+2s, the delays are 0, 5000 and 10000, since
     * T+10s is after T+2s. A down, or a gap wide enough that the check fails, returns 0 and
     * restarts the chain.
     */
    private long getOffset(TimeEvent previous, TimeEvent current, long offset) {
        if (previous.state.isUp() && current.state.isUp()) {
            long attemptOffset = offset + batchStartDelay;
            // only delay the ups if current one can be triggered too soon
            // ps: previous has an offset
            if (previous.instant.plusMillis(attemptOffset).isAfter(current.instant))
                return attemptOffset;
        }
        return 0;
    }

    public void setManualStop(Function<String, Instant> manualStop) {
		this.manualStop = manualStop;
	}

	/**
	 * A status, generally a backup, is ready to be used. Re-evaluate the dependencies
	 */
	public void processDependencyReady(Instant now, String processId) {
		// Does nothing when the id has no ProcessState; otherwise it marks it ready and
		// re-evaluates every task that lists it as a dependency.
		ProcessState processState = processStatus.get(processId);
		if (processState != null) {
			processState.updateReady(now);
			for (Task task : toBeTriggered(processId)) {
				log.info("Process %s is ready, rescheduling %s", processId, task.config.processId);
				task.rescheduleAndSetState(now, WakeReason.NONE);
			}
		}
	}

	/**
	 * Get the list of tasks that will have to be rescheduled following the 'ready' update
	 */
	private List<Task> toBeTriggered(String dep) {
		// Linear scan over all scheduled tasks.
		List<Task> ret = new ArrayList<>();
		for (Task task : processesSchedule.values()) {
			if (task.config.dependencies.contains(dep)) {
				ret.add(task);
			}
		}
		return ret;
	}

    public void processStatusChanged(Instant now, ProcessStatus ps) {
        now = Python.or(ps.getInstant(), now);
        if (log.isDebugEnabled())
			log.debug("processStatusChanged for " + ps);

		String expectedHostId = processToHost.get(ps.processId);
		// An unknown status from the expected host is dropped, and so is a non-running report from
		// any other host. A running report from an unexpected host still passes through.
		if (ps.status == EProcessStatus.unknown && Objects.equals(ps.hostId, expectedHostId)) {
			// ignore
			return;
		} else if (!ps.status.isRunning() && !Objects.equals(ps.hostId, expectedHostId)) {
			// a process that does not run on the current host has been stopped: ignore
			return;
		}

		ProcessState processState = getProcessState(ps.processId);
		// The task may be null for processes without a schedule; the state is updated regardless.
		boolean needResched = processState.update(now, ps, expectedHostId);

		Task task = processesSchedule.get(ps.processId);
		if (needResched && task != null) {
			task.rescheduleAndSetState(now, WakeReason.NONE);
		}
	}

	public void processMappingChanged(Instant now, Map<String, String> mapping) {
		if (log.isDebugEnabled())
			log.debug("processMappingChanged to " + mapping);
		// Afterwards, the last status of every process whose recorded host differs from the new
		// mapping is replayed. Every connected host is then replayed as connected, so tasks are
		// re-evaluated against the new mapping.
		processToHost = mapping;
		List<ProcessStatus> toRepublish = new ArrayList<>();
		processStatus.forEach((processId, processState) -> {
			String expectedHostId = mapping.get(processId);
			if (!Objects.equals(expectedHostId, processState.lastState.hostId)) {
				toRepublish.add(processState.lastState);
			}
		});
		for (ProcessStatus status : toRepublish) {
			processStatusChanged(now, status);
		}
		List<String> hostToRepublish = new ArrayList<>();
		hostStatus.forEach((id, hostState) -> {
			if (hostState.state)
				hostToRepublish.add(id);
		});
		for (String hostId : hostToRepublish) {
			hostStatusChanged(now, hostId, HostStatus.connected);
		}
	}

	public ProcessState getProcessState(String processId) {
		// Each new state draws its own value from delaySupplier.
		return processStatus.computeIfAbsent(processId, this::newProcessState);
	}

	public Collection<ProcessState> getAllProcessStates() {
		// Returns the live values view of the map.
		return processStatus.values();
	}

	public HostState getHostStatus(String processId) {
		// Null when the process is unmapped or its host never reported.
		return hostStatus.get(processToHost.get(processId));
	}

	public void processEvents(Instant now, ListEvent<SchedulingConfig> event) {
		if (log.isDebugEnabled())
			log.debug("%s: Received %d processEvents", now, event.elements().size());
		// INSERT and UPDATE upsert each config. SNAPSHOT treats ids absent from the snapshot as
		// disabled, so their tasks are cancelled and removed. DELETE cancels and removes.
		// Duplicate ids in a snapshot make Collectors.toMap throw IllegalStateException.
		switch (event.getType()) {
		case INSERT:
		case UPDATE:
			for (SchedulingConfig container : event.elements())
				rescheduleAndSetState(now, container);
			break;
		case SNAPSHOT:
			Map<String, SchedulingConfig> newMap = event.elements().stream()
					.collect(Collectors.toMap(SchedulingConfig::getProcessId, Function.identity()));
			Set<String> mergedKeys = new HashSet<String>();
			mergedKeys.addAll(newMap.keySet());
			mergedKeys.addAll(processesSchedule.keySet());
			for (String key : mergedKeys) {
				SchedulingConfig newP = newMap.get(key);
				if (newP == null)
					newP = SchedulingConfig.disabled(key);
				rescheduleAndSetState(now, newP);
			}
			break;
		case DELETE:
			for (SchedulingConfig container : event.elements())
				processesSchedule.computeIfPresent(container.processId, (__, existing) -> {
					existing.removed();
					return null;
				});
			break;
		default:
			break;
		}
	}

	public synchronized void wakeUp(Instant now, String processId) {
		// Unknown ids are ignored.
		Task task = processesSchedule.get(processId);
		if (task != null)
			task.wakeUp(now);
	}

	public Instant getProcessScheduledDownTime(Instant now, String processId) {
		// Null when the process has no schedule.
		Task task = processesSchedule.get(processId);
		if (task == null)
			return null;

		return task.getProcessScheduledDownTime(now);
	}

	private void rescheduleAndSetState(Instant now, SchedulingConfig container) {
		ScheduleInfo scheduleInfo = container.scheduleInfo;
		log.info("Update schedule for processId=%s with %s", container.processId, ScheduleInfo.toString(scheduleInfo));

		// compute removes the map entry when computeTask returns null, so the early return below
		// follows a cancellation.
		Task task = processesSchedule.compute(container.processId, (key, existing) -> computeTask(existing, container));

		if (task == null)
			return;

		ProcessState orCreateProcessState = getProcessState(container.processId);
		// Dependencies are resolved to ProcessState objects, creating any that are missing.
		orCreateProcessState.setDeps(container.dependencies.stream().map(this::getProcessState).collect(Collectors.toList()));
		// Non-task processes wake with PROCESS_CONFIG, tasks with NONE.
		WakeReason reason = !container.task ? WakeReason.PROCESS_CONFIG : WakeReason.NONE;
		task.rescheduleAndSetState(now, reason);
	}

	/**
	 * An existing task is updated in place, which keeps its stored trigger, so an unchanged
	 * schedule does not reset the timer.
	 */
	private Task computeTask(Task existing, SchedulingConfig container) {
		ScheduleInfo scheduleInfo = container.scheduleInfo;
		if (scheduleInfo == null || !container.processEnabled) {
			// cancelling schedule
			if (existing != null)
				existing.removed();
			return null;
		} else if (existing == null) {
			return new Task(container);
		} else {
			return existing.updateFrom(container);
		}
	}

	private ProcessState newProcessState(String processId) {
		return new ProcessState(processId,  delaySupplier.getAsLong());
	}

	/**
	 * 3725 seconds gives "1 hour 2 minutes 5 seconds " with a trailing space; zero gives an empty
	 * string. Sub-second parts are ignored.
	 */
	public static String humanDuration(Duration duration) {
		long s = duration.getSeconds();
		StringBuilder sb = new StringBuilder();
		toUnit(sb, s / 3600, "hour");
		toUnit(sb, (s % 3600) / 60, "minute");
		toUnit(sb, s % 60, "second");
		return sb.toString();
	}

	private static void toUnit(StringBuilder sb, long x, String unit) {
		if (x > 0) {
			sb.append(x).append(' ').append(unit);
			if (x != 1)
				sb.append('s');
			sb.append(' ');
		}
	}

	public PState expectedCurrentState(Instant now, String processId) {
		Task task = processesSchedule.get(processId);
		// Processes without a schedule are expected UP.
		if (task == null)
			return PState.UP;
		else
			return task.expectedCurrentState(now);
	}

	public long currentStateStartTime(Instant now, String processId) {
		Task task = processesSchedule.get(processId);
		// -1 signals that the process has no schedule.
		if (task == null)
			return -1;
		else
			return task.currentStateStartTime(now);
	}

	/**
	 * Return true if the process is a task
	 */
	public boolean isTask(String processId) {
		Task task = processesSchedule.get(processId);
		if (task == null) {
			return false;
		} else
			return task.config.task;
	}

	public boolean isEnabled(String processId) {
		com.dorsavia.psrv.repo.Process ps = srv.getEnvironment().getProcess(processId, false);
		// False when the environment returns no process.
		return ps != null && ps.isEnabled();
	}

	public boolean isBackup(String processId) {
		return srv.getEnvironment().getProcess(processId).getType() == ProcessType.CONTAINER_BACKUP;
	}

	public ProcessState getMainProcessState(String backupProcessId) {
		if (isBackup(backupProcessId)) {
			String mainId = srv.getEnvironment().getProcess(backupProcessId).getMainId();
			// Null when the id is not a backup or its main process has no recorded state.
			return processStatus.get(mainId);
		} else {
			return null;
		}
	}

    private List<Task> dependencySortedProcessesSchedule() {
	    // Without a server, the order is the HashMap's iteration order; otherwise
	    // ProcessDependencySort's order is mapped back to the tasks.
	    if (srv == null) {
	        return new ArrayList<>(processesSchedule.values());
        }
        Collection<com.dorsavia.psrv.repo.Process> processes = processesSchedule.keySet().stream().map(pid -> srv.getEnvironment().getProcess(pid)).collect(Collectors.toList());
        processes = ProcessDependencySort.sorted(srv, processes);
        return processes.stream().map(p -> processesSchedule.get(p.getId())).collect(Collectors.toList());
    }

}
