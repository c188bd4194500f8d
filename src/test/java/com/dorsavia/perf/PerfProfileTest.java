/*
 * Builds per-service PerfProfile objects from properties named perf.<service>.<setting>, given
 * through a SysPropProvider registered in the app context. It checks caching, the default flag,
 * and that unset settings fall back to defaults.
 */
package com.dorsavia.perf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.dorsavia.perf.PerfProfile.Service;
import com.dorsavia.util.appctx.DefaultAppContext;

import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class PerfProfileTest {

	@Test
	public void serviceProfilesFallBackToDefault() throws Exception {
		DefaultAppContext ctx = new DefaultAppContext("perf-test");
		try {
			Properties p = new Properties();
			p.setProperty("perf.soa.maxPoll", "5ms");
			p.setProperty("perf.soa.usePolling", "true");
			p.setProperty("perf.ffs.minPoll", "1us");
			// The provider registered here is where PerfProfile.get reads its properties for this
			// context.
			ctx.registerService(PerfProfileImpl.SysPropProvider.class, new PerfProfileImpl.SysPropProvider(p));
			PerfProfile dflt = PerfProfile.get(ctx, Service.DEFAULT), soa = PerfProfile.get(ctx, Service.SOA);
			// A second get for the same service returns the same instance.
			assertSame(soa, PerfProfile.get(ctx, Service.SOA));
			assertTrue(dflt.isDefault());
			assertFalse(soa.isDefault());
			assertTrue(soa.usePolling());
			// usePolling set for soa does not leak into the default profile.
			assertFalse(dflt.usePolling());
			// "5ms" is parsed as 5,000,000 ns.
			assertEquals(TimeUnit.MILLISECONDS.toNanos(5), soa.getMaxPollingNano());
			// minPoll is unset for soa, so 100 ns is taken from the default.
			assertEquals(100, soa.getMinPollingNano());
			assertEquals(TimeUnit.MILLISECONDS.toNanos(100), PerfProfile.get(ctx, Service.FFS).getMaxPollingNano());
			// "1us" becomes 1000 ns, while FFS max polling stays at the 100 ms default.
			assertEquals(1000, PerfProfile.get(ctx, Service.FFS).getMinPollingNano());
		} finally {
			ctx.dispose();
		}
	}
}
