package com.dorsavia.fmk2.util.monitor.extractor;

import com.dorsavia.fmk2.util.monitor.Extractor;
import com.dorsavia.fmk2.util.monitor.IndicatorCache;
import com.sun.management.OperatingSystemMXBean;

import java.io.IOException;
import java.lang.management.ManagementFactory;

import javax.management.MBeanServerConnection;

/**
 * Measure CPU and MEM of the whole OS
 * 
 * 
 */
public class HostCPUMemExtractor implements Extractor {
	private final OperatingSystemMXBean osBean;

	/**
	 * Initialize to monitor a remote JVM
	 * @param mbsConnection
	 * @throws IOException
	 */
	public HostCPUMemExtractor(MBeanServerConnection mbsConnection) throws IOException {
		osBean = ManagementFactory.newPlatformMXBeanProxy(mbsConnection, "java.lang:type=OperatingSystem", OperatingSystemMXBean.class);
	}

	/**
	 * Initialize to monitor local JVM
	 */
	public HostCPUMemExtractor() {
		osBean = (OperatingSystemMXBean)ManagementFactory.getOperatingSystemMXBean();
	}

	@Override
	public void extract(IndicatorCache cache) {

		// System load goes straight to updateDouble, so it is republished when it moves by more
		// than 1 percent relative to the new value.
		cache.updateDouble("systemCpuLoad", osBean.getSystemCpuLoad());
		// Free memory is republished only after a change of at least 1 percent of the previous
		// value.
		cache.updateLong("freePhysicalMemorySize", osBean.getFreePhysicalMemorySize(), 1);
	}
}
