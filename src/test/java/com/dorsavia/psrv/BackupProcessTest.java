/*
 * Drives a process server under WebServerRule through its admin REST API and agent manager. The
 * first test creates a container with backup enabled, connects main and backup SOA contexts, and
 * reports statuses. It checks that the backup is activated only after the main has crashed and
 * also left the bus. The second test marks hosts down and checks where ProcessMapping places a
 * movable process and a host-bound one.
 */
package com.dorsavia.psrv;

import com.dorsavia.agent.EProcessStatus;
import com.dorsavia.agent.cmd.dto.RunInfo;
import com.dorsavia.fmk2.util.cfg.util.Configs;
import com.dorsavia.psrv.http.WebServerRule;
import com.dorsavia.psrv.util.Json;
import com.dorsavia.soa.SOAContext;
import com.dorsavia.soa.impl.SOAContextBuilder;
import com.dorsavia.soa.CS;
import com.dorsavia.util.Dispose;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Hot backup of a container: the server generates the backup process on the backup host, keeps it suspended, and activates it
 * over SOA once the main container is both stopped and disconnected; processes of a down host move to its backup host.
 */
public class BackupProcessTest {
	@Rule
	public WebServerRule server = new WebServerRule();
	/**
	 * SOA contexts of the main and backup processes, disposed after each test; null means already
	 * gone.
	 */
	private SOAContext main, backup;

	@After
	public void close() {
		Dispose.dispose(main, backup);
	}

	/**
	 * A SOA context with the given process id and suspended setting, connected to the server's
	 * agent port.
	 */
	private SOAContext connect(String id, boolean suspended) {
		return new SOAContextBuilder().configure(Configs.create(CS.SUSPENDED, suspended)).processId(id)
				.connectToSOA("127.0.0.1", server.opt.getAgentPort()).get();
	}

	/**
	 * Persists a RunInfo with id 1 in a new run directory under the server home, then hands the
	 * status to the agent manager for that process and host.
	 */
	private void report(String id, String host, EProcessStatus st) throws Exception {
		RunInfo run = new RunInfo();
		run.id = 1;
		run.processId = id;
		run.rootDir = run.absolute(Files.createTempDirectory(server.home.toPath(), "run").toFile());
		run.runDir = run.rootDir;
		run.start = new Date();
		run.cmdline = Arrays.asList("java", "Container");
		server.srv.getAgentManager().getPersist().persistRunInfo(run);
		server.srv.getAgentManager().receiveProcessStatus(id, host, st, 1, 100);
	}

	@Test
	public void backupIsGeneratedSuspendedAndActivatedWhenTheMainDies() throws Exception {
		WebServerRule.Client admin = server.admin();
		// h2 is created first because h1 names it as its backup host.
		admin.ok(admin.post("/api/env/host", "{\"id\":\"h2\",\"name\":\"spare\"}"));
		admin.ok(admin.post("/api/env/host", "{\"id\":\"h1\",\"name\":\"loop\",\"backupHostId\":\"h2\"}"));
		String id = (String) Json.MAP.readValue(admin.ok(admin.post("/api/env/process",
				"{\"name\":\"Web\",\"type\":\"CONTAINER_CLONE\",\"hostId\":\"h1\",\"enableBackup\":true}")), Map.class).get("id");
		// The backup process id is the main id with "-BACKUP" appended.
		String bid = id + "-BACKUP";
		// The backup is generated asynchronously; waits up to 5 s for it.
		for (int i = 0; i < 100 && server.srv.getEnvironment().getProcess(bid, false) == null; i++) Thread.sleep(50);
		com.dorsavia.psrv.repo.Process mp = server.srv.getEnvironment().getProcess(id), bp = server.srv.getEnvironment().getProcess(bid);
		assertEquals("h2", bp.getHostId());
		assertEquals(id, bp.getMainId());
		BackupProcessManager mgr = server.srv.backupManager;
		// Right after creation the main runs and the backup is held suspended.
		assertFalse(mgr.isSuspended(mp));
		assertTrue(mgr.isSuspended(bp));

		main = connect(id, false);
		// The backup joins the bus suspended, so the server must resume it.
		backup = connect(bid, true);
		report(id, "h1", EProcessStatus.up);
		report(bid, "h2", EProcessStatus.up);
		// stopped but still on the bus: nothing yet; once it leaves the bus, the backup is activated
		report(id, "h1", EProcessStatus.crashed);
		// A crashed status alone does not activate the backup while the main is still connected.
		assertTrue(backup.isSuspended());
		// Set to null so close does not dispose it again.
		Dispose.dispose(main);
		main = null;
		// Waits up to 10_000 for the activation signal sent over SOA.
		assertTrue(backup.onActivate().get(10_000) != null);
		assertFalse(backup.isSuspended());
		// Roles are swapped: the main is now suspended and the backup active.
		assertTrue(mgr.isSuspended(mp));
		assertFalse(mgr.isSuspended(bp));
	}

	@Test
	public void processesOfADownHostMoveToItsBackupHost() throws Exception {
		WebServerRule.Client admin = server.admin();
		// Each host backs the other up, so when both are down the search loops back and finds no
		// host.
		admin.ok(admin.post("/api/env/host", "{\"id\":\"h2\",\"name\":\"spare\",\"backupHostId\":\"h1\"}"));
		admin.ok(admin.post("/api/env/host", "{\"id\":\"h1\",\"name\":\"loop\",\"backupHostId\":\"h2\"}"));
		String free = (String) Json.MAP.readValue(admin.ok(admin.post("/api/env/process",
				"{\"name\":\"Free\",\"type\":\"JAVA_GENERIC\",\"hostId\":\"h1\",\"mainClass\":\"demo.Main\"}")), Map.class).get("id");
		// bindToHost keeps this process on h1 even when h1 is down.
		String bound = (String) Json.MAP.readValue(admin.ok(admin.post("/api/env/process",
				"{\"name\":\"Bound\",\"type\":\"JAVA_GENERIC\",\"hostId\":\"h1\",\"mainClass\":\"demo.Main\",\"bindToHost\":true}")), Map.class).get("id");
		com.dorsavia.psrv.sched.ProcessMapping mapping = server.srv.getProcessMapping();
		assertEquals("h1", mapping.getHostFromProcess(free));

		// h1 down: the free process goes to h2, the bound one stays; both down: a loop, no host
		admin.ok(admin.post("/api/env/host/h1", "{\"id\":\"h1\",\"name\":\"loop\",\"backupHostId\":\"h2\",\"hostDown\":true}"));
		// Remapping is asynchronous; waits up to 5 s for the free process to reach h2.
		for (int i = 0; i < 100 && !"h2".equals(mapping.getHostFromProcess(free)); i++) Thread.sleep(50);
		assertEquals("h2", mapping.getHostFromProcess(free));
		assertEquals("h1", mapping.getHostFromProcess(bound));
		admin.ok(admin.post("/api/env/host/h2", "{\"id\":\"h2\",\"name\":\"spare\",\"backupHostId\":\"h1\",\"hostDown\":true}"));
		for (int i = 0; i < 100 && mapping.getHostFromProcess(free) != null; i++) Thread.sleep(50);
		// With both hosts down the free process has no host, yet the snapshot still lists it.
		assertEquals(null, mapping.getHostFromProcess(free));
		assertTrue(mapping.getSnapshot().containsKey(free));
	}
}
