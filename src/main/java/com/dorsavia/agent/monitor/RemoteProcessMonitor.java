/*
 * Keeps one lazily opened JMX connection to a local JVM found by pid, and uses it to publish that
 * JVM's figures, invoke JMX operations and take thread dumps. connect attaches through the attach
 * API, starts or reuses the target's local management agent, connects to the address it returns,
 * then detaches. The connection is cached until stop, which also stops publishing and clears both
 * fields, so the next call reconnects. Every method that touches connector, connection or mgr
 * synchronizes on this.
 */
package com.dorsavia.agent.monitor;

import com.dorsavia.agent.common.CSConst;
import com.dorsavia.fmk2.util.DumpThreadUtil;
import com.dorsavia.fmk2.util.Promise;
import com.dorsavia.fmk2.util.PromiseImpl;
import com.dorsavia.fmk2.util.ThrowingConsumer;
import com.dorsavia.fmk2.util.monitor.MonitorManager;
import com.dorsavia.fmk2.util.monitor.extractor.CPUMemExtractor;
import com.dorsavia.fmk2.util.monitor.extractor.GCExtractor;
import com.dorsavia.fmk2.util.monitor.extractor.ThreadsExtractor;
import com.dorsavia.ibus.clt.tcp.BusConnection;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.timer.Timer;
import com.sun.tools.attach.VirtualMachine;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ForkJoinPool;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

/**
 * JMX link to a local JVM found by pid (attach API); connects lazily and publishes its figures
 * (PUB_MONITOR).
 */
public class RemoteProcessMonitor {
	private static final Log log = Logging.get(RemoteProcessMonitor.class);
	static final long PERIOD = 2000;
	private final String processId;
	private final int pid;
	private JMXConnector connector;
	private MBeanServerConnection connection;
	private MonitorManager mgr;

	public RemoteProcessMonitor(String processId, int pid) {
		this.processId = processId;
		this.pid = pid;
	}

	/**
	 * Synchronized so that concurrent first callers attach and connect only once.
	 */
	public synchronized MBeanServerConnection connect() throws Exception {
		if (connection == null) {
			VirtualMachine vm = VirtualMachine.attach(String.valueOf(pid));
			try {
				connector = JMXConnectorFactory.connect(new JMXServiceURL(vm.startLocalManagementAgent()));
			} finally {
				// Detaching ends only the attach session; the management agent and the JMX
				// connector opened through its address stay usable.
				vm.detach();
			}
			connection = connector.getMBeanServerConnection();
			log.info("JMX connected to %s (pid %d)", processId, pid);
		}
		return connection;
	}

	public Promise<MBeanServerConnection> connectAsync() {
		return Promise.ofAsync(this::connect, ForkJoinPool.commonPool());
	}

	public Promise<MBeanServerConnection> startPublishing(BusConnection bus, int srvId) {
		// The lock is taken in the callback after connecting, so a manager already publishing is
		// stopped and replaced rather than left running alongside. srvId and processId are fixed
		// for this sink.
		return connectAsync().thenApply(c -> {
			synchronized (this) {
				if (mgr != null) {
					mgr.stop();
				}
				mgr = new MonitorManager(Timer.getInstance());
				mgr.addExtractor(new CPUMemExtractor(c));
				mgr.addExtractor(new GCExtractor(c));
				mgr.addExtractor(new ThreadsExtractor(c));
				mgr.setSink(new BusSink(bus, () -> srvId, CSConst.CMD_PUB_MONITOR, () -> processId));
				mgr.startPublishing(PERIOD);
			}
			return c;
		});
	}

	public synchronized void stop() {
		if (mgr != null) {
			mgr.stop();
			mgr = null;
		}
		if (connector != null) {
			try {
				connector.close();
			} catch (IOException e) {
				// A close failure is only logged; the fields are cleared either way so a later
				// connect starts afresh.
				log.debug(e);
			}
		}
		connector = null;
		connection = null;
	}

	/**
	 * Stops everything synchronously, then returns a promise already resolved with "OK".
	 */
	public PromiseImpl<String> disconnectJMX() {
		PromiseImpl<String> res = new PromiseImpl<>();
		stop();
		res.resolve("OK");
		return res;
	}

	public Object executeJMX(ObjectName name, String operation, Object[] params, String[] signature) throws Exception {
		// Reuses the cached connection, or opens one first.
		return connect().invoke(name, operation, params, signature);
	}

	/**
	 * Builds the dump text from the target JVM's thread bean, then hands writer a callback that
	 * writes that text as UTF-8 to whatever stream the writer supplies. The same text is returned,
	 * and exceptions from writer propagate.
	 */
	public String dumpThreads(ThrowingConsumer<ThrowingConsumer<OutputStream>> writer) throws Exception {
		ThreadMXBean bean = ManagementFactory.newPlatformMXBeanProxy(connect(), ManagementFactory.THREAD_MXBEAN_NAME, ThreadMXBean.class);
		StringBuilder sb = new StringBuilder();
		new DumpThreadUtil(bean).logStacks(sb);
		String dump = sb.toString();
		writer.acceptThrows(out -> out.write(dump.getBytes(StandardCharsets.UTF_8)));
		return dump;
	}
}
