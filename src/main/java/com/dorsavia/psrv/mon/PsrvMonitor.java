/*
 * Gathers CPU and memory, GC and thread figures of this JVM through a MonitorManager that calls
 * back into this object as its sink. Each publishing round goes startMessage, then the add calls,
 * then flush: startMessage makes a fresh MonitorData, the add methods store values by name, and
 * flush publishes it to the event server. start begins periodic publishing and dispose stops it.
 */
package com.dorsavia.psrv.mon;

import com.dorsavia.fmk2.util.monitor.MonitorManager;
import com.dorsavia.fmk2.util.monitor.Sink;
import com.dorsavia.fmk2.util.monitor.extractor.CPUMemExtractor;
import com.dorsavia.fmk2.util.monitor.extractor.GCExtractor;
import com.dorsavia.fmk2.util.monitor.extractor.ThreadsExtractor;
import com.dorsavia.psrv.ProcessServer;
import com.dorsavia.psrv.agent.handler.MonitorData;
import com.dorsavia.timer.Timer;
import com.dorsavia.util.Disposeable;

import java.util.HashMap;

/**
 * Publishes the server's own JVM figures on the "monitor" topic under the id "PSRV".
 */
public class PsrvMonitor implements Disposeable, Sink {
	private final MonitorManager mgr = new MonitorManager(Timer.getInstance());
	private final ProcessServer srv;
	/**
	 * Replaced by each startMessage; add and flush need startMessage to have run first.
	 */
	private MonitorData data;

	public PsrvMonitor(ProcessServer srv) {
		this.srv = srv;
		mgr.addExtractor(new CPUMemExtractor());
		mgr.addExtractor(new GCExtractor());
		mgr.addExtractor(new ThreadsExtractor());
		mgr.setSink(this);
	}

	public void start(long period) {
		mgr.startPublishing(period);
	}

	@Override
	public void dispose() {
		mgr.stop();
	}

	@Override
	public void startMessage() {
		// A new object each round, so a MonitorData already published is not changed by the next
		// round.
		data = new MonitorData();
		data.id = "PSRV";
		data.data = new HashMap<>();
	}

	@Override
	public void flush() {
		srv.getEventServer().publishProcessMonitor(data, false);
	}

	@Override
	public void addLong(String name, long value) {
		data.data.put(name, value);
	}

	@Override
	public void addInt(String name, int value) {
		data.data.put(name, value);
	}

	@Override
	public void addDouble(String name, double value) {
		data.data.put(name, value);
	}

	@Override
	public void addString(String name, String value) {
		data.data.put(name, value);
	}

	@Override
	public void addBoolean(String name, Boolean value) {
		data.data.put(name, value);
	}
}
