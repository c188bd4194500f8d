/*
 * Publishes host CPU and memory figures through a BusSink. start replaces any running manager with
 * a new one, so calling it again changes the period. Calling stop twice is harmless. Both methods
 * synchronize on this object, which guards mgr.
 */
package com.dorsavia.agent.monitor;

import com.dorsavia.agent.Agent;
import com.dorsavia.agent.common.CSConst;
import com.dorsavia.fmk2.util.monitor.MonitorManager;
import com.dorsavia.fmk2.util.monitor.extractor.HostCPUMemExtractor;
import com.dorsavia.timer.Timer;

/**
 * Publishes the host's CPU and memory to the server (PUB_HOST_MONITOR).
 */
public class HostMonitoring {
	private final Agent agent;
	private MonitorManager mgr;

	public HostMonitoring(Agent agent) {
		this.agent = agent;
	}

	public synchronized void start(long period) {
		stop();
		mgr = new MonitorManager(Timer.getInstance());
		mgr.addExtractor(new HostCPUMemExtractor());
		mgr.setSink(new BusSink(agent.bus, agent::getSrvId, CSConst.CMD_PUB_HOST_MONITOR, agent::getHostId));
		mgr.startPublishing(period);
	}

	public synchronized void stop() {
		if (mgr != null) {
			mgr.stop();
			mgr = null;
		}
	}
}
