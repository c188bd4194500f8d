/*
 * Builds MonitorTree objects directly, without a running server, and passes null for the parts a
 * test does not touch. Failover state is fed in through FailoverStatus, then the tests read PRTG
 * responses and indicator values back. Monitoring entries given later through setMonConfig change
 * which result an indicator gives, and bad entries are skipped. The last test uses an
 * FSEnvironment on a temporary home to check how an event for an unknown process is handled.
 */
package com.dorsavia.psrv.mon;

import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.util.Configs;
import com.dorsavia.psrv.Settings;
import com.dorsavia.psrv.failover.FailoverStatus;
import com.dorsavia.psrv.repo.fs.FSEnvironment;
import com.dorsavia.psrv.test.PsrvTest;
import com.dorsavia.psrv.util.Json;
import com.dorsavia.soa.mon.MonitoringEvent;
import com.dorsavia.soa.mon.impl.MonitoringEventImpl;
import com.dorsavia.util.appctx.DefaultAppContext;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class MonitorTreeTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Host H1 with the other flags fixed; only main, connected and takenOver vary between the
	 * tests.
	 */
	private static FailoverStatus status(boolean main, boolean connected, boolean takenOver) {
		return new FailoverStatus("H1", null, main, false, connected, takenOver, false, true);
	}

	@Test
	public void failoverIndicatorsAggregateToPrtg() throws Exception {
		MonitorTree tree = new MonitorTree(null, new MonitorConfig(Collections.emptyList()), null);
		tree.setFailoverStatus(status(false, false, false));
		// backup host is a WARN, a lost peer an ERROR: ERROR wins and only its message is kept
		PrtgHttpResponse r = tree.prtg("failover");
		// An ERROR is reported to PRTG as value 3.
		assertEquals(3, r.prtg.result.get(0).value);
		assertEquals("failover.summary.extendedStatus", r.prtg.result.get(0).channel);
		assertEquals("ERROR: H1[failover,connected to peer=false]", r.prtg.text);
		// Without an item the whole tree is summarized, and the failover ERROR still gives 3.
		assertEquals(3, tree.prtg().prtg.result.get(0).value);
		String json = Json.MAP.writeValueAsString(tree.getValues("root"));
		assertTrue(json, json.contains("\"connected\"") && json.contains("\"monitoringStatus\":\"ERROR\""));

		tree.setFailoverStatus(status(true, true, false));
		assertEquals("OK: Looks fine!", tree.prtg("summary").prtg.text);
		try {
			// An unknown item name throws IllegalArgumentException.
			tree.prtg("nope");
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void envEntriesReplaceDefaultsAndInvalidOnesAreDropped() throws Exception {
		MonitorTree tree = new MonitorTree(null, new MonitorConfig(Collections.emptyList()), null);
		// With the default entries, a lost peer on a host that was taken over gives ERROR, value
		// 3.
		tree.setFailoverStatus(status(true, false, true));
		assertEquals(3, tree.prtg("failover", "H1").prtg.result.get(0).value);
		// connected=false only warns, takenOver is switched off, and a threshold that is no number is ignored
		tree.setMonConfig(new MonitorConfig(Arrays.asList(
				Configs.create("item", "failover", "targetIndicator", "connected", "value", "false", "result", "WARN"),
				Configs.create("item", "failover", "targetIndicator", "takenOver", "result", "OFF"),
				Configs.create("item", "root", "targetIndicator", "percentMaxHeap", "value", "lots", "result", "WARN"))));
		// Two percentMaxHeap entries are expected, and the one with threshold lots is not added to
		// them.
		assertEquals(2, tree.getMonConfig().stream().filter(e -> "percentMaxHeap".equals(e.getTargetIndicator())).count());
		PrtgHttpResponse r = tree.prtg("failover", "H1");
		// After the new entries, the lost peer is only a WARN, reported as value 2.
		assertEquals(2, r.prtg.result.get(0).value);
		assertEquals("WARN: H1[failover,connected to peer=false]", r.prtg.text);
		// The takenOver indicator now carries the OFF status from its entry.
		TreeIndicatorValueWrapper takenOver = (TreeIndicatorValueWrapper) tree.getItem("failover", "H1", "takenOver").get().getValue();
		assertEquals(ExtendedStatus.ExtStatus.OFF, takenOver.monitoringStatus);
	}

	@Test
	public void instanceEventOfUnknownProcessIsReturnedUnchanged() throws Exception {
		File home = tmp.newFolder("home");
		Config cfg = PsrvTest.createServerConfig(home);
		cfg.remove(Settings.DEFAULT_ENV_KEYS);
		// An environment named TEST in a new folder under the temporary home, with no processes
		// added.
		FSEnvironment env = new FSEnvironment(PsrvTest.createOptions(new DefaultAppContext(), cfg), null, new File(home, "TEST"), true);
		MonitorTree tree = new MonitorTree(env, new MonitorConfig(Collections.emptyList()), null);
		// An UPDATE for the instance GONE/inst, whose process does not exist in the environment.
		MonitoringEvent event = new MonitoringEventImpl(MonitoringEvent.Type.UPDATE, "instance", "GONE/inst", new HashMap<>());
		// The same event object comes back, unchanged.
		assertSame(event, tree.setInstanceStates(event));
	}
}
