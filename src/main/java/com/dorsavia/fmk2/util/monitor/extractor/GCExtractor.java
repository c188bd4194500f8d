/*
 * Adds up the collection counts and collection times of every garbage collector bean and publishes
 * the two totals. The bean list is taken once at construction, either from the local JVM or by
 * querying a remote connection.
 */
package com.dorsavia.fmk2.util.monitor.extractor;

import com.dorsavia.fmk2.util.monitor.Extractor;
import com.dorsavia.fmk2.util.monitor.IndicatorCache;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;

/**
 * Send garbage collector informations
 * 
 * 
 */
public class GCExtractor implements Extractor {
	private List<GarbageCollectorMXBean> beans;

	/**
	 * Monitor a remote JVM
	 * @param mbsConnection
	 * @throws Exception
	 */
	public GCExtractor(MBeanServerConnection mbsConnection) throws Exception {
		// The wildcard pattern matches each registered collector, and each match is proxied by its
		// canonical name.
		ObjectName gcName = new ObjectName("java.lang:type=GarbageCollector,*");
		beans = new ArrayList<>();
		for(ObjectName name : mbsConnection.queryNames(gcName, null)) {
			GarbageCollectorMXBean gc = ManagementFactory.newPlatformMXBeanProxy(mbsConnection, name.getCanonicalName(), GarbageCollectorMXBean.class);
			beans.add(gc);
		}
	}

	/**
	 * Monitor local JVM
	 */
	public GCExtractor() {
		beans = ManagementFactory.getPlatformMXBeans(GarbageCollectorMXBean.class);
	}

	@Override
	public void extract(IndicatorCache out) {
		// The totals merge all collectors into one count and one time. Exact-change updateLong
		// republishes them after any new collection.
		long count = 0, time = 0;
		for (GarbageCollectorMXBean bean : beans) {
			count += bean.getCollectionCount();
			time += bean.getCollectionTime();
		}
		out.updateLong("collectionCount", count);
		out.updateLong("collectionTime", time);
	}
}
