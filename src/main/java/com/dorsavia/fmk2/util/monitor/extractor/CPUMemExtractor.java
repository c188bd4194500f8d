/*
 * Reads the process CPU load and the heap and non-heap memory figures from platform MXBeans and
 * writes them into the IndicatorCache on each extract call. The two beans come either from the
 * running JVM or from proxies over an MBeanServerConnection. They are fixed at construction, so
 * extract only reads them.
 */
package com.dorsavia.fmk2.util.monitor.extractor;

import com.dorsavia.fmk2.util.monitor.Extractor;
import com.dorsavia.fmk2.util.monitor.IndicatorCache;
import com.sun.management.OperatingSystemMXBean;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;

import javax.management.MBeanServerConnection;

/**
 * Monitor load and memory usage of the current JVM
 * 
 */
public class CPUMemExtractor implements Extractor {
	private final OperatingSystemMXBean osBean;
	private final MemoryMXBean memBean;

	/**
	 * Build from a given connection to a remote JVM
	 * @param mbsConnection
	 * @throws IOException
	 */
	public CPUMemExtractor(MBeanServerConnection mbsConnection) throws IOException {
		osBean = ManagementFactory.newPlatformMXBeanProxy(mbsConnection, "java.lang:type=OperatingSystem", OperatingSystemMXBean.class);
		memBean = ManagementFactory.newPlatformMXBeanProxy(mbsConnection, "java.lang:type=Memory", MemoryMXBean.class);
	}

	/**
	 * Build to monitor local JVM
	 */
	public CPUMemExtractor() {
		osBean = (OperatingSystemMXBean)ManagementFactory.getOperatingSystemMXBean();
		memBean = ManagementFactory.getPlatformMXBean(MemoryMXBean.class);
	}

	@Override
	public void extract(IndicatorCache cache) {
		double cpuLoad = osBean.getProcessCpuLoad();
		// A load below 0.0001, including the negative value the bean returns when the load is
		// unavailable, is stored as exactly 0.0 through update. This skips updateDouble's
		// relative-change test.
		if (cpuLoad >= 0.0001) {
			cache.updateDouble("processCpuLoad", cpuLoad);
		} else {
			cache.update("processCpuLoad", 0.0d);
		}
		MemoryUsage heap = memBean.getHeapMemoryUsage();
		MemoryUsage nonHeap = memBean.getNonHeapMemoryUsage();

		// minPct 1 republishes only moves of at least one percent, with integer division. For
		// example, a stored 200 and a new 201 give 100/200 = 0 and are ignored, while 202 gives
		// 200/200 = 1 and is sent.
		cache.updateLong("usedMemory", heap.getUsed() + nonHeap.getUsed(), 1);

		cache.updateLong("maxHeap", heap.getMax());
		cache.updateLong("initHeap", heap.getInit());
		cache.updateLong("usedHeap", heap.getUsed(), 1);
		cache.updateLong("committedHeap", heap.getCommitted(), 1);
		cache.updateLong("remainingHeapMemory", (heap.getMax() - heap.getUsed()), 1);
	}
}
