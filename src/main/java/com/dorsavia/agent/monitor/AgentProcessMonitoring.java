/*
 * Samples CPU and memory, GC and thread figures of the JVM this runs in, and hands them to a
 * BusSink addressed to the server peer. The manager is built at construction; start begins
 * publishing at the given period and dispose stops it.
 */
package com.dorsavia.agent.monitor;

import com.dorsavia.agent.Agent;
import com.dorsavia.agent.common.CSConst;
import com.dorsavia.fmk2.util.monitor.MonitorManager;
import com.dorsavia.fmk2.util.monitor.extractor.CPUMemExtractor;
import com.dorsavia.fmk2.util.monitor.extractor.GCExtractor;
import com.dorsavia.fmk2.util.monitor.extractor.ThreadsExtractor;
import com.dorsavia.timer.Timer;
import com.dorsavia.util.Disposeable;

/**
 * Publishes the agent's own JVM figures (PUB_MONITOR), keyed by the host id.
 */
public class AgentProcessMonitoring implements Disposeable {
	private final MonitorManager mgr = new MonitorManager(Timer.getInstance());

	public AgentProcessMonitoring(Agent agent) {
		mgr.addExtractor(new CPUMemExtractor());
		mgr.addExtractor(new GCExtractor());
		mgr.addExtractor(new ThreadsExtractor());
		// Server id and host id are passed as method references, so each flush reads their current
		// values.
		mgr.setSink(new BusSink(agent.bus, agent::getSrvId, CSConst.CMD_PUB_MONITOR, agent::getHostId));
	}

	public void start(long period) {
		mgr.startPublishing(period);
	}

	@Override
	public void dispose() {
		mgr.stop();
	}
}
