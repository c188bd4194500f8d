/*
 * Reuses the parent's file layout, naming and listing, but overrides the bean lookup so
 * generateHeapDump asks the JVM behind connection to write the dump. The absolute path handed over
 * is opened by that JVM, so it must make sense on its filesystem.
 */
package com.dorsavia.agent.heap.spi;

import com.sun.management.HotSpotDiagnosticMXBean;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;

import javax.management.MBeanServerConnection;

/**
 * Dumps the heap of another JVM on this host through its JMX connection.
 */
public class HeapDumpServiceRemote extends HeapDumpServiceInProcess {
	private final MBeanServerConnection connection;

	public HeapDumpServiceRemote(String type, File outDir, MBeanServerConnection connection) {
		super(type, outDir);
		this.connection = connection;
	}

	@Override
	protected HotSpotDiagnosticMXBean getDiagnosticBean() throws IOException {
		return ManagementFactory.newPlatformMXBeanProxy(connection,
				"com.sun.management:type=HotSpotDiagnostic", HotSpotDiagnosticMXBean.class);
	}
}
