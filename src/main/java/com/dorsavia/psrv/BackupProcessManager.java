package com.dorsavia.psrv;

import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.psrv.agent.ProcessStatusListener;
import com.dorsavia.psrv.repo.ProcessType;
import com.dorsavia.psrv.repo.cache.EnvCache;
import com.dorsavia.psrv.repo.cache.RichProcess;
import com.dorsavia.soa.impl.ContextServerLink;
import com.dorsavia.soa.impl.ProcessSession;
import com.dorsavia.soa.impl.SOAServerListener;
import com.dorsavia.timer.ll.LLTimer;
import com.dorsavia.timer.ll.SharedTimer;
import com.dorsavia.timer.ll.Task;
import com.dorsavia.util.Dispose;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/**
 * Tracks, per main container, whether the main or its backup is active, and activates the
 * surviving replica when the active one is considered dead.
 */
public class BackupProcessManager implements ProcessStatusListener, SOAServerListener {

	private static final Log log = Logging.get(BackupProcessManager.class);
	
	/**
	 * One State per main id. A null activeProcessId means no failover has chosen a process yet.
	 */
	static class State {
		final String mainId;
		volatile String activeProcessId; // Either me or my backup
		State(String id) {
			mainId = id;
		}
	}
	
	private final ProcessServer srv;
	private final EnvCache envCache;
	private final Map<String, State> state = Collections.synchronizedMap(new HashMap<>());
	private long activationTaskPeriodMs = 1_000;

	Map<String, Task> activationTaskByProcessId = new ConcurrentHashMap<>();
	
	public BackupProcessManager(ProcessServer srv) {
		this.srv = srv;
		this.envCache = srv.envCache;
	}
	
	/**
	 * Should use either {@link #processDisconnected(ProcessSession)} or {@link #onStatus(ProcessStatus)}
	 * to borrow TCP or process state to determine the process state. The logic is different for
	 * container processes and soc processes since container processes may stay alive after the
	 * container terminates (due to external modules which take longer to be stopped).
	 */
	public boolean isSuspended(com.dorsavia.psrv.repo.Process ps) {
		// GUI processes are never suspended.
		if (ps.getType().isGUI()) {
			return false;
		}
		final String mainId = getMainId(ps);
		final State s = getState(mainId);
		
		final String activeProcessId = s.activeProcessId;
		// Before any failover the main runs and CONTAINER_BACKUP is suspended. Once an active id
		// is set, every other process of the group is suspended.
		if (activeProcessId == null) {
			return ps.getType() == ProcessType.CONTAINER_BACKUP;
		} else {
			return !activeProcessId.equals(ps.getId());
		}
	}

	@Override public void onStatus(ProcessStatus status) {
		log.info("Process %s: status changed to '%s'", status.processId, status.status);
		final RichProcess ps = envCache.getProcess(status.processId);
		// Only a non-running status of a known container process matters here.
		if (ps == null || !ps.getType().isContainer() || status.status.isRunning()) { // For now, we only care about container processes.
			return;
		}
		
		// 4 processes: container, container-BACKUP, soc, soc-BACKUP
		// 4 states for connectivity: c-c, c-d, d-c, d-d (c=connected to SOA, d=disconnected from SOA)
		// d-d: a process dies : both effective containers are dead: activate backup containers, too.
		// For now we hope SOC will be gracefully suspended by container.
		
		// c-d: container dies but external module is running. no action. we need container to remove its process first
		// d-c: container is disconnected and external module kept running. wait until container actually dies.
		// c-c: container died gracefully, nothing to do.

		if (!srv.getContext().getServerLink().isProcessConnected(status.processId)) {
			// Dead only when both the process status and the SOA link say so. Whichever signal
			// arrives second triggers processDead, through this method or processDisconnected.
			processDead(status.processId, ps);
		}
		else {
			log.info("Waiting for SOA disconnection");
		}
	}

	@Override public void processDisconnected(ProcessSession s) {
		final String processId = s.getProcessId();
		log.info("Process %s disconnected from SOA", processId);
		final RichProcess ps = envCache.getProcess(processId);
		if (ps == null || !ps.getType().isContainer()) {
			log.info("Ignoring process " + processId);
			return;
		}
		
		// 4 processes: container, container-BACKUP, soc, soc-BACKUP
		// 4 states for connectivity: c-c, c-d, d-c, d-d (c=connected to SOA, d=disconnected from SOA)
		// d-d: a process dies : both effective containers are dead: activate backup containers, too.
		// For now we hope SOC will be gracefully suspended by container.
		// c-d: container dies but external module is running. no action. we need container to remove its process first
		// d-c: container is disconnected and external module kept running. wait until container actually dies.
		// c-c: container died gracefully, nothing to do.

		final ProcessStatus status = srv.getAgentManager().getProcessStatus(processId);
		// A missing status counts as not running.
		if (status != null && status.status.isRunning()) {
			log.info("Waiting for process status change, currently " + status.status);
		}
		else {
			processDead(processId, ps);
		}
	}
	
	private void processDead(String processId, RichProcess ps) {
		final String mainId = getMainId(ps.getProcess());
		final State state = getState(mainId);
		log.info("Process is considered dead: %s. Main ID = %s", processId, mainId);
		
		// Cancel activation in the case the process was activated too quickly.
		cancelProcessActivation(processId);
		
		// Activate the other process if it is running and if we have a backup.
		final RichProcess other = mainId.equals(ps.getId()) ? ps.getBackup() : envCache.getProcess(mainId);
		// Cleared only when the dead process was the active one, so the death of a suspended
		// replica does not drop its active peer.
		if (Objects.equals(state.activeProcessId, processId)) {
			state.activeProcessId = null; // Remove process anyway
		}
		// The peer is the backup when the main died, otherwise the main. If the peer is not
		// running, activeProcessId may stay null, and isSuspended falls back to main active,
		// backup suspended.
		if (other != null) {
			final ProcessStatus pss = srv.getEventServer().getProcessStatus(other.getId());
			if (pss != null && pss.status.isRunning()) {
				log.info("Trying to activate replica %s", other.getProcess());
				// Although we check that the process is running, the status may change any time later.
				state.activeProcessId = other.getId();
				activateWhenConnected(other.getId()); // Retrying until connected is very important: failover would not work otherwise.
			}
		}
	}
	
	public boolean isActivationInProgress(String processId) {
		return activationTaskByProcessId.containsKey(processId);
	}
	
	/**
	 * Cancellation is best effort. A retry already running may still activate the process.
	 */
	private void cancelProcessActivation(String processId) {
		if (isActivationInProgress(processId)) {
			log.info("Cancelling activation task for %s", processId);
			final Task task = activationTaskByProcessId.remove(processId); // Best effort: if activation has already started, it will occur.
			if (task != null) {
				task.cancel();
			}
		}
	}
	
	/**
	 * Tries once immediately. If the process is not connected yet, retries every
	 * activationTaskPeriodMs and gives up silently after 31 failed retries, about 31 s at the
	 * default period.
	 */
	private void activateWhenConnected(String id) {
		final ContextServerLink link = srv.getContext().getServerLink();
		BooleanSupplier activate = () -> {
			try {
				if (link.isProcessConnected(id)) {
					log.info("Activating process %s", id);
					link.activate(id);
					return true;
				} else {
					log.info("Cannot activate process %s (yet), not connected to SOA", id);
					return false;
				}
			} catch (Exception e) {
				log.error(e);
				return false;
			}
		};
		
		if (!activate.getAsBoolean()) {
			LLTimer timer = SharedTimer.getDefault(srv.getContext().getAppContext());
			// The task must stop itself, but its handle only exists after scheduling, hence the
			// reference.
			AtomicReference<Task> ref = new AtomicReference<>();
			AtomicInteger count = new AtomicInteger();
			Task task = timer.schedulePeriodic(() -> {
				if (activate.getAsBoolean() || count.incrementAndGet() > 30) {
					Dispose.dispose(ref.get()); // Stops the periodic retry.
					activationTaskByProcessId.remove(id);
				}
			}, activationTaskPeriodMs);
			ref.set(task);
			// Registered so cancelProcessActivation can stop it. An immediate success registers no
			// task.
			activationTaskByProcessId.put(id, task);
		}
	}
	
	private State getState(String id) {
		return state.computeIfAbsent(id, State::new);
	}

	/**
	 * A backup resolves to its main's id, so the main and its backup share one State.
	 */
	private static String getMainId(com.dorsavia.psrv.repo.Process ps) {
		if (ps.getType() == ProcessType.CONTAINER_BACKUP) {
			return ps.getMainId();
		} else {
			return ps.getId();
		}
	}

	/**
	 * Only affects retry tasks scheduled afterwards.
	 */
	public void setActivationTaskPeriodMs(long periodMs) {
		this.activationTaskPeriodMs = periodMs;
	}
}
