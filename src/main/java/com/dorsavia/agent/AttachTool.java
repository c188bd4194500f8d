/*
 * Reconciles the processes this agent knows with the last run ids the server reports, keyed by
 * process id. Live, matching runs are reattached and given a RemoteProcessMonitor. All others are
 * killed if alive and published as failed. Liveness comes from the JVM Attach API: a pid is alive
 * when VirtualMachine.list() has a descriptor with that id. The AttachedRuns that polls reattached
 * runs is created on the first reattach and released by dispose.
 */
package com.dorsavia.agent;

import com.dorsavia.agent.cmd.RunUtils;
import com.dorsavia.agent.cmd.dto.RunInfo;
import com.dorsavia.agent.monitor.RemoteProcessMonitor;
import com.dorsavia.agent.utils.process.KillUtil;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.util.Dispose;
import com.sun.tools.attach.VirtualMachine;
import com.sun.tools.attach.VirtualMachineDescriptor;

import java.io.File;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class AttachTool {

	/**
	 * Milliseconds a VirtualMachine.list() snapshot is reused by canAttach.
	 */
	private static final long VM_SNAPSHOT_PERIOD = 100;

	private static final Log log = Logging.get(AttachTool.class);

	private final Agent agent;
	private AttachedRuns attachedRuns;
	private List<VirtualMachineDescriptor> descriptorList;
	private Instant descriptorListTimestamp = Instant.MIN;
	/**
	 * Milliseconds between liveness polls in AttachedRuns. It is read only when AttachedRuns is
	 * created, so change it before the first reattach.
	 */
	private long probePeriod = 2_000;

	public AttachTool(Agent agent) {
		this.agent = agent;
	}

	public long getProbePeriod() {
		return probePeriod;
	}

	public void setProbePeriod(long probePeriod) {
		this.probePeriod = probePeriod;
	}

	/**
	 * Syncs already started processes with the given last runs
	 */
	void reattachRunningProcesses(final Map<String, Integer> lastRuns) {
		log.info("reattachRunningProcesses with lastRuns=" + lastRuns);
		// Example: active {a,b,c} and lastRuns {a,b} leave {c}, which is killed because the server
		// no longer lists it.
		final HashSet<String> danglingProcesses = agent.getActiveProcessIds();
		danglingProcesses.removeAll(lastRuns.keySet());
		lastRuns.forEach(this::tryReattachRunningProcess);

		// check if there are processes managed by the Agent even if deleted in PSRV
		for (String toRemove : danglingProcesses) {
			RunMonitor runMonitor = agent.getCurrentRun(toRemove);
			if (runMonitor != null) {
				LocalRunInfo r = runMonitor.getState();
				log.warn("Killing process %s no more managed by this agent", runMonitor.getProcessId());
				KillUtil.killProcess(r.pid);
				// Dangling runs are only published, not persisted, unlike the failures in
				// tryReattachRunningProcess.
				attachFailed(r, false);
			}
		}
	}

	/**
	 * Find the last run of the process in its directory and reattach to it if it matches lastRunId
	 *
	 * @param processId the process ID
	 */
	private void tryReattachRunningProcess(final String processId, final Integer lastRunId) {
		final File processDir = agent.getProcessPath(processId).toFile();
		final String hostId = agent.getHostId();
		try {
			final RunMonitor alreadyRunning = agent.getCurrentRun(processId);
			// Example: the agent holds run 7 and the server says 6 (or 7). The agent's state is
			// republished and nothing is reattached.
			if (alreadyRunning != null && alreadyRunning.getRunId() >= lastRunId) {
				log.info("Process %s has more recent runInfo: agent=%d psrv=%d", processId, alreadyRunning.getRunId(), lastRunId);
				agent.publishRunInfo(alreadyRunning.getState());
			} else {
				LocalRunInfo r = RunUtils.openLastRun(processDir, lastRunId);
				if (r == null)
					log.info("No information on process %s with lastRunId %d", processId, lastRunId);
				else if (r.running)
					reattachRunningProcess(lastRunId, hostId, r);
				else {
					// run is no longer running => publish failed
					log.info("Process %s (%s) seems to be dead", processId, r.pid);
					// A run recorded as not running is persisted and published as failed without
					// any kill.
					attachFailed(r, true);
				}
			}
		} catch (Exception e) {
			log.error(e, "Error while syncing with process %s: %s", processDir, e);
		}
	}

	private void reattachRunningProcess(Integer lastRunId, String hostId, LocalRunInfo r) throws Exception {
		String id = r.processId;
		boolean pidActive = isRunActive(r);
		// Any one mismatch is enough: a dead pid, a different run id, or a run started under
		// another host id. The kill is attempted only when the pid is still alive.
		if (!pidActive || r.id != lastRunId || !Objects.equals(hostId, r.hostId)) {
			// this run is not managed by this agent
			// we kill it
			List<String> reason = new ArrayList<>();
			if (!pidActive)
				reason.add("pid=" + r.pid + " is not active");
			if (r.id != lastRunId)
				reason.add("runId=" + r.id + " is not the lastRunId=" + lastRunId);
			if (!Objects.equals(hostId, r.hostId))
				reason.add("process run on hostId=" + r.hostId + " not managed by this agent (hostId=" + hostId + ")");
			log.warn("Killing process %s no more managed by this agent. Reasons=%s", id, reason);
			if (pidActive)
				KillUtil.killProcess(r.pid);
			attachFailed(r, true);
		} else {
			// If the agent already tracks this process, no second monitor is created, but its
			// status is still published.
			if (!agent.isRunning(id)) {
				log.info("Reattaching to process %s (%s)", id, r.pid);
				RunMonitor run = attachRun(r);
				agent.putProcessRun(id, run);
				RemoteProcessMonitor rpm = new RemoteProcessMonitor(run.getProcessId(), run.getPid());
				agent.monitors.put(r.pid, rpm);
				// A RemoteProcessMonitor is registered for every reattached pid. Publishing over
				// the bus starts only when the run is not the agent monitoring itself.
				if (!Agent.isSelfMonitor(run.getState()))
					rpm.startPublishing(agent.bus, agent.getSrvId());
			}
			agent.publishProcessStatus(id, r);
		}
	}

	private void attachFailed(LocalRunInfo r, boolean persist) {
		// Passes -2 here, whereas AttachedRuns passes -1 when a reattached run stops, so the two
		// endings can be told apart.
		r.onStop(agent.now(), false, -2);
		if (persist)
			agent.persist(r);
		agent.publishRunInfo(r);
	}

	private boolean isRunActive(RunInfo run) {
		// A pid of zero or less counts as unknown and the run is treated as inactive.
		if (run.pid > 0)
			return canAttach(run.pid);

		log.warn("PID unknown for processId " + run.processId);
		return false;
	}

	boolean canAttach(int pid) {
		// The list is refreshed when missing or older than 100 ms. Calls at 0 ms and 50 ms share
		// one list, and a call at 150 ms fetches a new one.
		if (descriptorList == null || Instant.now().isAfter(descriptorListTimestamp.plusMillis(VM_SNAPSHOT_PERIOD))) {
			descriptorList = VirtualMachine.list();
			descriptorListTimestamp = Instant.now();
		}
		String id = pid + "";
		// Descriptor ids are pid strings, so the pid is compared as text.
		return descriptorList.stream().anyMatch(vm -> id.equals(vm.id()));
	}

	/**
	 * Initialize process monitor with the VM.
	 *
	 * @param r the run info
	 * @return process information
	 */
	private RunMonitor attachRun(LocalRunInfo r) {
		// Created lazily, so the periodic timer task exists only once some run has been
		// reattached.
		if (attachedRuns == null)
			attachedRuns = new AttachedRuns(agent, agent.getTimer(), this);
		return attachedRuns.attach(r);

	}

	public void dispose() {
		// Disposes the AttachedRuns, which cancels its periodic task.
		Dispose.dispose(attachedRuns);
	}
}
