/*
 * Drives MonitoredInstancesManager through adds, keyed replacement and removals, recording
 * listener callbacks as "+category:instance" and "-category:instance". It then checks that the
 * manager is listed by MonitoringService for the same context, that DorsaviaJmxManager accepts it,
 * and that dispose empties it; the context is disposed in finally in every case.
 */
package com.dorsavia.jmx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorsavia.util.appctx.DefaultAppContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

public class MonitoredInstancesTest {

	@Test
	public void instancesKeysListenersAndService() throws Exception {
		DefaultAppContext ctx = new DefaultAppContext("jmx-test");
		try {
			MonitoredInstancesManager mim = new MonitoredInstancesManager(ctx, "queues");
			List<String> events = new ArrayList<>();
			mim.registerInstanceMonListener(new InstanceMonitoringListener() {
				public void handleNewMonitoredInstance(String c, Object i) { events.add("+" + c + ":" + i); }
				public void handleRemovedMonitoredInstance(String c, Object i) { events.add("-" + c + ":" + i); }
			});
			// The repeated "a" yields a single event, so duplicates are ignored.
			mim.addMonitoredInstances("q", "a", "b", "a");
			mim.addMonitoredInstance("q", "c", "k");
			// Reusing key "k" replaces c with d, giving "-q:c" before "+q:d".
			mim.addMonitoredInstance("q", "d", "k");
			assertTrue(mim.removeMonitoredInstance("q", "a"));
			// An unknown category returns false and fires no event.
			assertFalse(mim.removeMonitoredInstance("x", "a"));
			assertEquals(Arrays.asList("+q:a", "+q:b", "+q:c", "-q:c", "+q:d", "-q:a"), events);
			// Only b and d remain in "q".
			assertEquals(2, mim.getMonitoredInstances().get("q").size());
			assertEquals(Arrays.asList(mim), MonitoringService.get(ctx).getMIMs().collect(Collectors.toList()));

			// Both initialize and registerMim are called with null as their first argument.
			DorsaviaJmxManager.initialize(null);
			assertTrue(DorsaviaJmxManager.isInitialized());
			DorsaviaJmxManager.registerMim(null, mim);
			mim.dispose();
			assertTrue(mim.getMonitoredInstances().isEmpty());
		} finally {
			ctx.dispose();
		}
	}
}
