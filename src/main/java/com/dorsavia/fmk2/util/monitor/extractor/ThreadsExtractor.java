package com.dorsavia.fmk2.util.monitor.extractor;

import com.dorsavia.fmk2.util.monitor.Extractor;
import com.dorsavia.fmk2.util.monitor.IndicatorCache;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;

import javax.management.MBeanServerConnection;

/**
 * Register thread count into an indicator
 */
public class ThreadsExtractor implements Extractor {
	private final ThreadMXBean bean;

	/**
	 * Build to monitor the local running JVM
	 */
	public ThreadsExtractor() {
		bean = ManagementFactory.getThreadMXBean();
	}

	/**
	 * Build to monitor remote JVM
	 * @param mbsConnection
	 * @throws IOException 
	 */
	public ThreadsExtractor(MBeanServerConnection mbsConnection) throws IOException {
		// Each extract goes through the connection. A remote failure throws out of extract, and
		// MonitorManager then removes this extractor.
		bean = ManagementFactory.newPlatformMXBeanProxy(mbsConnection, "java.lang:type=Threading", ThreadMXBean.class);
	}

	/**
	 * Manual constructor to use any JVM via a bean
	 * @param bean
	 */
	public ThreadsExtractor(ThreadMXBean bean) {
		this.bean = bean;
	}

	@Override
	public void extract(IndicatorCache cache) {
		// The live thread count is compared exactly, so any thread starting or ending publishes a
		// new value.
		cache.updateInt("threadCount", bean.getThreadCount());
	}
}
