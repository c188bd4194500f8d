/*
 * Keeps the last compliance value per process and publishes a new value to the event server and
 * the push monitoring service only when it changes. updateStatus reads process, host and expected
 * state from the cron engine, then evaluates and compares under the object lock. A grace window
 * opened by checkGracePeriod makes it publish OK in place of the evaluated value. A timer later
 * clears the grace and reruns updateStatus. The map and sets are only touched under the object
 * lock.
 */
package com.dorsavia.psrv.sched;

import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.psrv.ProcessStatus;
import com.dorsavia.psrv.repo.Environment;
import com.dorsavia.psrv.repo.impl.S;
import com.dorsavia.psrv.ws.EventServer;
import com.dorsavia.soa.impl.SOAContextImpl;
import com.dorsavia.soa.mon.PushMonitoringService;
import com.dorsavia.timer.ll.LLTimer;
import com.dorsavia.util.TimeProvider;

import java.time.Instant;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import static com.dorsavia.psrv.sched.ScheduleCompliance.KO;
import static com.dorsavia.psrv.sched.ScheduleCompliance.OK;
import static com.dorsavia.psrv.sched.ScheduleCompliance.WARN;
import static com.dorsavia.psrv.sched.ScheduleCompliance.unknown;

/**
 * Evaluates processes compliance to a timed schedule
 *
 * Scheduled processes must be up during their expected up time. In addition, they must 
 * be ready (= up-to-date regarding their inputs), unless they are backups of a ready main process.
 * Outside of that time they must be stopped or down.
 * Tasks are only checked for failures.
 *
 */
public class ScheduleComplianceManager {
	
	private final static Log log = Logging.get(ScheduleComplianceManager.class);
	
	public static final String SCHEDULE_COMPLIANCE = "scheduleCompliance";

	private final EventServer evt;

	private final Map<String, ScheduleCompliance> complianceByProcessId = new HashMap<String, ScheduleCompliance>();

	/**
	 * Processes inside a grace window; while present, their published compliance is OK.
	 */
	private final Set<String> gracedProcesses = new HashSet<String>();
	
	/**
	 * Processes whose grace has just ended, which forces a republish even when compliance is
	 * unchanged.
	 */
	private final Set<String> graceRemovedProcesses = new HashSet<String>();
	
	/**
	 * Only processes in this set are evaluated; all others are recorded as unknown.
	 */
	private final Set<String> scheduledProcesses = new HashSet<String>();

	/**
	 * Grace periods in milliseconds, keyed by package.name, by package or by root.
	 */
	private final Map<String, Integer> gracePeriods;

	private final LLTimer timer;

	private final TimeProvider timeProvider;

	private final CronEngine engine;

	private final Environment env;

	private final SOAContextImpl context;

	public ScheduleComplianceManager(EventServer evt, Config schedulingConfig, LLTimer timer, CronEngine engine, TimeProvider timeProvider, Environment env, SOAContextImpl context) {
		this.evt = evt;
		this.gracePeriods = extractGraceConfig(schedulingConfig);
		this.timer = timer;
		this.engine = engine;
		this.timeProvider = timeProvider;
		this.env = env;
		this.context = context;
	}

	public void updateStatus(String processId, Instant now) {
		if(!engine.isEnabled(processId))
			return;
		
		ProcessState state = engine.getProcessState(processId);
		HostState host = engine.getHostStatus(processId);
		PState expectedState = engine.expectedCurrentState(now, processId);
		boolean isTask = engine.isTask(processId);
		boolean isBackup = engine.isBackup(processId);
		ProcessState mainState = isBackup ? engine.getMainProcessState(processId) : null;

		// Start of the current expected state in epoch milliseconds, the base that grace periods
		// count from.
		long currentStateStartTime = engine.currentStateStartTime(now, processId);

		ProcessStatus status = state.lastState;
		boolean isReady = isReady(state);
		
		ScheduleCompliance prev, next;
		boolean graceRemoved, graced;
		
		synchronized(this) {
			prev = complianceByProcessId.get(status.processId);
			
			if(scheduledProcesses.contains(status.processId)) {
				next = isTask ? evaluateTaskStatus(status)
					: evaluateProcessStatus(status, expectedState, isReady, isBackup, mainState, host, currentStateStartTime);
				if(log.isDebugEnabled()) log.debug("For %s: expected %s, current is %s, %s (ready=%s, instant=%s) and host state is %s; %sbackup, went from %s to %s", status.processId, expectedState, status.status, isReady ? "ready" : "NOT yet ready", state.ready, state.instant, host == null ? "unknown" : host.state ? "up" : "down", isBackup ? "" : "NOT ", prev, next);
			} else {
				next = unknown;
				if(log.isDebugEnabled()) log.debug("For %s: not scheduled, status is unknown", status.processId);
			}
			
			// Short-circuit evaluation runs the remove only when compliance is unchanged; a
			// removed marker then forces one rewrite and republish. Otherwise next becomes null,
			// meaning nothing to send.
			if(next != prev || graceRemovedProcesses.remove(processId)) {
				complianceByProcessId.put(status.processId, next);
			} else {
				next = null;
			}
			// After a change the grace-removed marker is still present here, because the remove
			// above was skipped.
			graceRemoved = graceRemovedProcesses.contains(processId);
			graced = gracedProcesses.contains(status.processId);
		}
		
		// A graced process is published as OK while the map keeps the evaluated value, so the
		// rerun from removeGrace publishes the real value.
		if(next != null || graceRemoved) {
			if(graced) {
				next = OK;
			}
			log.debug("sending ProcessScheduleCompliance ...");
			evt.publishProcessScheduleCompliance(new ProcessScheduleCompliance(status.processId, next));
			// next is reassigned above, so the lambda needs this effectively final copy.
			ScheduleCompliance finalNext = next;
			context.queryService(PushMonitoringService.class)
			.thenCompose(svc -> svc.getPublisher("clientProcess", status.processId))
			.then(publisher -> publisher.publish(SCHEDULE_COMPLIANCE, finalNext));
		}
		log.debug("updateStatus done ...");
	}

	/**
	 * Ready when the ready timestamp is not earlier than the state's instant; equal times count as
	 * ready.
	 */
	private static boolean isReady(ProcessState state) {
		return !state.ready.isBefore(state.instant);
	}
	
	public synchronized void setIsScheduled(String processId, boolean isScheduled) {
		if(isScheduled) {
			this.scheduledProcesses.add(processId);
		} else {
			this.scheduledProcesses.remove(processId);
		}
	}

	/**
	 * Runs inside the lock from updateStatus, so the grace set update is guarded. When UP is
	 * expected, a missing host counts as down, and a stopped or stopping backup with its main up
	 * is WARN, not KO. When DOWN is expected, starting is KO with no grace and any unlisted status
	 * is WARN.
	 */
	private ScheduleCompliance evaluateProcessStatus(ProcessStatus status, PState expectedState, boolean isReady, boolean isBackup, ProcessState mainState, HostState host, long expectedTimeMillis) {
		if(expectedState == PState.UP) {
			boolean isHostUp = host != null && host.state;
			switch (status.status) {
				case starting:
					checkGracePeriod(status.processId, expectedTimeMillis);
					return WARN;
				case up:
					if(!isHostUp) {
						checkGracePeriod(status.processId, expectedTimeMillis);
						return WARN;
					} else if(isReady) {
						return OK;
					} else if(isBackup) {
						// is that backup process supposed to be UP?
						// YES: is main process up-to-date?
						// YES: report OK for that backup process because its state depends on main's
						if(mainState != null && mainState.state.isUp() && isReady(mainState)) {
							return OK;
						}
					}
					return WARN;
				case stopped:
					checkGracePeriod(status.processId, expectedTimeMillis);
					return isBackup && mainState != null && mainState.state.isUp() ? WARN : KO;
				case stopping:
					return isBackup && mainState != null && mainState.state.isUp() ? WARN : KO;
				default:
					return KO;
			}
		} else {
			switch (status.status) {
				case starting:
					return KO;
				case up:
					checkGracePeriod(status.processId, expectedTimeMillis);
					return KO;
				case stopped:
				case down:
					return OK;
				case stopping:
					checkGracePeriod(status.processId, expectedTimeMillis);
					return WARN;
				default:
					return WARN;
			}
		}
	}

	/**
	 * Elapsed time is now minus the expected state's start. Below the grace period, negative
	 * values included, the item is graced and a timer fires 30 past the grace end. Example: grace
	 * 60000 and elapsed 10000 give a delay of 50030. Each call inside the window schedules another
	 * timer.
	 */
	private void checkGracePeriod(String item, long expectedTime) {
		int gracePeriod = getGracePeriod(item);
		long currentTimeMillis = timeProvider.currentTimeMillis();
		long timeSinceExpectedStartOfCurrentExpectedState = currentTimeMillis - expectedTime;
		if(timeSinceExpectedStartOfCurrentExpectedState < gracePeriod) {
			gracedProcesses.add(item);
			timer.scheduleIn(() -> removeGrace(item), gracePeriod + 30 - timeSinceExpectedStartOfCurrentExpectedState);
		}
	}

	/**
	 * The timer calls this outside updateStatus, so it takes the lock itself before marking the
	 * item, then reevaluates with the current time.
	 */
	private void removeGrace(String item) {
		if(log.isDebugEnabled()) log.info("Removing %s grace and reevaluating states", item);
		synchronized(this) {
			gracedProcesses.remove(item);
			graceRemovedProcesses.add(item);
		}
		updateStatus(item, Instant.now());
	}

	/**
	 * Lookup order is the full package.name key, then the text before its first dot, then root,
	 * then 60000. Example: package billing and name loader try billing.loader, billing, then root.
	 */
	private int getGracePeriod(String item) {
		String name = findProcessNameAndPackage(item);
		Integer gracePeriod = gracePeriods.get(name);
		if(gracePeriod == null) {
			String pkg = name.split("\\.")[0];
			gracePeriod = gracePeriods.get(pkg);
		}

		if(gracePeriod == null) {
			gracePeriod = gracePeriods.get("root");

		}
		gracePeriod = gracePeriod == null ? 60000 : gracePeriod;
		if(log.isDebugEnabled()) log.debug("grace period for process %s = %s", name, gracePeriod);
		return gracePeriod;
	}

	private String findProcessNameAndPackage(String item) {
		if(log.isDebugEnabled()) log.debug("Process with ID %s has package id : %s and process name : %s", item, env.getProcess(item).getPackageId(), env.getProcess(item).getName());
		return env.getProcess(item).getPackageId() + "." + env.getProcess(item).getName();
	}

	/**
	 * A task fails only when stopped, crashed or in error; starting is WARN and every other status
	 * is OK.
	 */
	private static ScheduleCompliance evaluateTaskStatus(ProcessStatus status) {
		switch (status.status) {
			case starting:
				return WARN;
			case stopped:
			case crashed:
			case error:
				return KO;
			case up:
			case down:
			case stopping:
			default:
				return OK;
		}
	}

	/**
	 * Clears and refills the same map under the lock, so evaluations never see it half-filled.
	 */
	public void updateScheduleComplianceGraceConfig(Config cfg) {
		if(log.isDebugEnabled()) log.debug("Config for monitor : " + cfg.getNodes(S.EnvSettings.SchedulingGracePeriod._SCHEMA));
		synchronized(this) {
			this.gracePeriods.clear();
			Map<String, Integer> graceConfig = extractGraceConfig(cfg);
			this.gracePeriods.putAll(graceConfig);
		}
	}

	/**
	 * Duplicate nodes are dropped first; two distinct nodes with the same item make toMap throw
	 * IllegalStateException.
	 */
	private Map<String, Integer> extractGraceConfig(Config graceConfig) {
		return graceConfig.getNodes(S.EnvSettings.SchedulingGracePeriod._SCHEMA).stream()
		.distinct()
		.collect(Collectors.toMap(S.EnvSettings.SchedulingGracePeriod.ITEM::get, S.EnvSettings.SchedulingGracePeriod.GRACE_PERIOD::get));
	}
}
