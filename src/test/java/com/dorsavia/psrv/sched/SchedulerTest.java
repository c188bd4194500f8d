package com.dorsavia.psrv.sched;

import com.dorsavia.agent.EProcessStatus;
import com.dorsavia.agent.cmd.dto.RunInfo;
import com.dorsavia.psrv.ProcessServer;
import com.dorsavia.psrv.Settings;
import com.dorsavia.psrv.agent.AgentStatus;
import com.dorsavia.psrv.agent.HostStatus;
import com.dorsavia.psrv.http.WebServerRule;
import com.dorsavia.psrv.test.PsrvTest;
import com.dorsavia.psrv.util.Json;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.time.ZoneOffset;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Scheduling in a running server: the environment settings turn the cron on, each process follows its schedule and calendar,
 * compliance follows the reported states, and a crash of a scheduled process mails the SMTP server on loopback (python3-aiosmtpd).
 */
public class SchedulerTest {
	private static final int SMTP_PORT = PsrvTest.getAvailablePorts(1)[0];
	@Rule
	public WebServerRule server = new WebServerRule(Settings.SMTP_HOST, "127.0.0.1", Settings.SMTP_PORT, SMTP_PORT, Settings.USE_TLSPROTOCOL, false,
			Settings.MAIL_RECIPIENTS, "ops@example.com", Settings.ENABLE_MAIL_NOTIFICATIONS, true);
	private java.lang.Process smtp;

	@After
	public void stopSmtp() throws Exception {
		if (smtp != null) {
			smtp.destroy();
			smtp.waitFor(10, TimeUnit.SECONDS);
		}
	}

	private static <T> T await(Supplier<T> s) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; Thread.sleep(50)) {
			T v = s.get();
			if (v != null) return v;
		}
		return null;
	}

	private ScheduleCompliance compliance(ProcessServer srv, String id, ScheduleCompliance expected) throws InterruptedException {
		ScheduleCompliance c = await(() -> {
			ProcessScheduleCompliance p = srv.getEventServer().getScheduleCompliance(id);
			return p != null && p.compliance == expected ? p.compliance : null;
		});
		ProcessScheduleCompliance p = srv.getEventServer().getScheduleCompliance(id);
		return c != null ? c : p == null ? null : p.compliance;
	}

	/** An agent's report: the run record, then the status. */
	private static void report(ProcessServer srv, String id, String host, EProcessStatus st, int runId, int pid) throws Exception {
		if (!new java.io.File(srv.opt.getHome(), "runs/TEST/" + id + "/run-" + runId + ".json").exists()) {
			RunInfo run = new RunInfo();
			run.id = runId;
			run.processId = id;
			run.rootDir = run.absolute(Files.createTempDirectory(srv.opt.getHome().toPath(), "run").toFile());
			run.runDir = run.rootDir;
			run.start = new Date();
			run.cmdline = Arrays.asList("java", "demo.Main");
			srv.getAgentManager().getPersist().persistRunInfo(run);
		}
		srv.getAgentManager().receiveProcessStatus(id, host, st, runId, pid);
	}

	@Test
	public void processesFollowScheduleCalendarAndComplianceAndCrashesAreMailed() throws Exception {
		ProcessServer srv = server.srv;
		WebServerRule.Client admin = server.admin();
		BlockingQueue<String> started = new LinkedBlockingQueue<>();
		srv.getContext().getAppContext().getOrCreate(CronHook.class, () -> started::add);

		admin.ok(admin.post("/api/env/host", "{\"id\":\"h1\",\"name\":\"loop\"}"));
		LocalDate today = LocalDate.now(ZoneOffset.UTC);
		Map<?, ?> cal = Json.MAP.readValue(admin.ok(admin.post("/api/env/calendar", "{\"name\":\"Closed\",\"day\":[{\"year\":" + today.getYear()
				+ ",\"month\":" + today.getMonthValue() + ",\"day\":" + today.getDayOfMonth() + ",\"work\":false,\"label\":\"today\"}]}")), Map.class);
		String all = ",\"schedulingType\":\"ON\",\"startTime\":\"00:00:00\",\"stopTime\":\"23:59:59\",\"timeZone\":\"UTC\","
				+ "\"openingDays\":\"MON,TUE,WED,THU,FRI,SAT,SUN\"";
		String open = (String) Json.MAP.readValue(admin.ok(admin.post("/api/env/process",
				"{\"name\":\"Open\",\"maxRetries\":1,\"type\":\"JAVA_GENERIC\",\"hostId\":\"h1\",\"mainClass\":\"demo.Main\"" + all + "}")), Map.class).get("id");
		String closed = (String) Json.MAP.readValue(admin.ok(admin.post("/api/env/process",
				"{\"name\":\"Closed\",\"type\":\"JAVA_GENERIC\",\"hostId\":\"h1\",\"mainClass\":\"demo.Main\",\"calendarId\":\"" + cal.get("id") + "\"" + all + "}")),
				Map.class).get("id");
		String off = (String) Json.MAP.readValue(admin.ok(admin.post("/api/env/process",
				"{\"name\":\"Off\",\"type\":\"JAVA_GENERIC\",\"hostId\":\"h1\",\"mainClass\":\"demo.Main\",\"schedulingType\":\"OFF\"}")), Map.class).get("id");

		// the environment settings switch the cron on; the host connects
		assertTrue(srv.getCronManager().orElse(null) == null);
		admin.ok(admin.method("PATCH", "/api/env/settings", "{\"enableScheduling\":true,\"minDelay\":\"100ms\",\"maxRandomDelay\":\"200ms\",\"batchStartDelay\":\"100ms\"}"));
		CronManager cron = await(() -> srv.getCronManager().orElse(null));
		assertTrue(cron != null);
		cron.hostStatusChanged(srv.getEnvironment().getHostById("h1", true), new AgentStatus("h1", 1, HostStatus.connected, System.currentTimeMillis()));

		// only the process inside its schedule and open by its calendar is started
		assertEquals(open, started.poll(10, TimeUnit.SECONDS));
		assertNull(started.poll(500, TimeUnit.MILLISECONDS));

		// compliance from the reported states: up where it should be down is KO, stopped there is OK,
		// stopped where it should be up is KO; a process without scheduling stays unknown
		report(srv, closed, "h1", EProcessStatus.up, 1, 11);
		assertEquals(ScheduleCompliance.KO, compliance(srv, closed, ScheduleCompliance.KO));
		report(srv, closed, "h1", EProcessStatus.stopped, 1, 11);
		assertEquals(ScheduleCompliance.OK, compliance(srv, closed, ScheduleCompliance.OK));
		report(srv, open, "h1", EProcessStatus.up, 1, 12);
		assertEquals(ScheduleCompliance.WARN, compliance(srv, open, ScheduleCompliance.WARN));
		report(srv, off, "h1", EProcessStatus.up, 1, 13);
		Thread.sleep(300);
		ProcessScheduleCompliance offC = srv.getEventServer().getScheduleCompliance(off);
		assertTrue(offC == null || offC.compliance == ScheduleCompliance.unknown);

		// mail notifications are on in the server settings: a crash of the scheduled process is mailed, one of the unscheduled is not
		CompletableFuture<String> received = new CompletableFuture<>();
		smtp = FailureNotificationTest.startSmtp(SMTP_PORT, received);
		assertTrue(await(() -> {
			try (java.net.Socket so = new java.net.Socket("127.0.0.1", SMTP_PORT)) {
				return true;
			} catch (Exception e) {
				return null;
			}
		}));
		report(srv, off, "h1", EProcessStatus.crashed, 1, 13);
		report(srv, open, "h1", EProcessStatus.crashed, 1, 12);
		String m = received.get(20, TimeUnit.SECONDS);
		assertTrue(m, m.contains("Subject: Open crashed") && m.contains("To: ops@example.com"));
		// the crashed process is started again by the cron
		assertEquals(open, started.poll(10, TimeUnit.SECONDS));
	}

	/** Starting processes whose dependencies hold a cycle (here a dependency of the first one the sort walks from) still answers. */
	@Test
	public void startOfProcessesWithCyclicDependenciesAnswers() throws Exception {
		WebServerRule.Client admin = server.admin();
		admin.ok(admin.post("/api/env/host", "{\"id\":\"h1\",\"name\":\"loop\"}"));
		String process = "\"type\":\"JAVA_GENERIC\",\"hostId\":\"h1\",\"mainClass\":\"demo.Main\",\"schedulingType\":\"ON\"";
		List<String> ids = new ArrayList<>();
		for (int i = 0; i < 3; i++)
			ids.add((String) Json.MAP.readValue(admin.ok(admin.post("/api/env/process", "{\"name\":\"Dep" + i + "\"," + process + "}")), Map.class).get("id"));
		// the sort keeps them in a hash map: the first of its order depends on the second, and the second and third on each other
		List<String> order = new ArrayList<>(new HashSet<>(ids));
		for (int i = 0; i < 3; i++)
			admin.ok(admin.post("/api/env/process/" + order.get(i), "{\"name\":\"Dep" + i + "\"," + process + ",\"processDependencies\":[\""
					+ order.get(i == 1 ? 2 : 1) + "\"]}"));
		HttpResponse<String> r = admin.send(HttpRequest.newBuilder(URI.create(server.url("/api/processes/start"))).timeout(Duration.ofSeconds(20))
				.POST(HttpRequest.BodyPublishers.ofString(Json.MAP.writeValueAsString(ids))));
		assertEquals(3, Json.MAP.readValue(admin.ok(r), Map.class).get("errorCount"));
	}

	@Test
	public void gracePeriodsAndPersistedManualStops() throws Exception {
		ProcessServer srv = server.srv;
		WebServerRule.Client admin = server.admin();
		BlockingQueue<String> started = new LinkedBlockingQueue<>();
		srv.getContext().getAppContext().getOrCreate(CronHook.class, () -> started::add);
		admin.ok(admin.post("/api/env/host", "{\"id\":\"h1\",\"name\":\"loop\"}"));
		// one process up since half a minute, one since five minutes, in a zone far from midnight
		ZoneId zone = ZoneId.of(LocalTime.now(ZoneOffset.UTC).getHour() % 23 == 0 ? "Etc/GMT-6" : "UTC");
		LocalTime now = LocalTime.now(zone).withNano(0);
		String[] ids = new String[2];
		for (int i = 0; i < 2; i++)
			ids[i] = (String) Json.MAP.readValue(admin.ok(admin.post("/api/env/process", "{\"name\":\"P" + i + "\",\"schedulingType\":\"ON\",\"startTime\":\""
					+ now.minusSeconds(i == 0 ? 30 : 300) + "\",\"stopTime\":\"23:59:59\",\"timeZone\":\"" + zone + "\",\"openingDays\":\"MON,TUE,WED,THU,FRI,SAT,SUN\","
					+ "\"type\":\"JAVA_GENERIC\",\"hostId\":\"h1\",\"mainClass\":\"demo.Main\"}")), Map.class).get("id");

		// not reported yet: KO; then up while its host is not connected: a warning, shown as OK within a grace period of two minutes
		admin.ok(admin.post("/api/env/settings", "{\"enableScheduling\":true,\"minDelay\":\"100ms\",\"maxRandomDelay\":\"200ms\",\"batchStartDelay\":\"100ms\","
				+ "\"SchedulingGracePeriod\":[{\"item\":\"root\",\"gracePeriod\":120000}]}"));
		CronManager cron = await(() -> srv.getCronManager().orElse(null));
		for (String id : ids)
			assertEquals(ScheduleCompliance.KO, compliance(srv, id, ScheduleCompliance.KO));
		report(srv, ids[0], "h1", EProcessStatus.up, 1, 21);
		report(srv, ids[1], "h1", EProcessStatus.up, 1, 22);
		assertEquals(ScheduleCompliance.OK, compliance(srv, ids[0], ScheduleCompliance.OK));
		assertEquals(ScheduleCompliance.WARN, compliance(srv, ids[1], ScheduleCompliance.WARN));

		// a manual stop is kept in <home>/scheduler.ffs: once the host connects, only the other process is started, also after the
		// cron was switched off and on again
		report(srv, ids[0], "h1", EProcessStatus.stopped, 1, 21);
		report(srv, ids[1], "h1", EProcessStatus.stopped, 1, 22);
		cron.registerManualStop(ids[0]);
		admin.ok(admin.method("PATCH", "/api/env/settings", "{\"enableScheduling\":false}"));
		await(() -> srv.getCronManager().isPresent() ? null : true);
		admin.ok(admin.method("PATCH", "/api/env/settings", "{\"enableScheduling\":true}"));
		cron = await(() -> srv.getCronManager().orElse(null));
		cron.hostStatusChanged(srv.getEnvironment().getHostById("h1", true), new AgentStatus("h1", 1, HostStatus.connected, System.currentTimeMillis()));
		assertEquals(ids[1], started.poll(10, TimeUnit.SECONDS));
		assertNull(started.poll(1500, TimeUnit.MILLISECONDS));

		// an unreadable file is moved aside and the scheduler starts empty
		java.nio.file.Path dir = Files.createTempDirectory(srv.opt.getHome().toPath(), "sched");
		Files.write(dir.resolve("scheduler.ffs"), "not a map".getBytes());
		com.dorsavia.io.PersistentMap<String, String> map = CronManager.initPersistence(dir);
		try {
			assertTrue(map.isEmpty());
			assertTrue(Files.list(dir).anyMatch(f -> f.getFileName().toString().matches("scheduler-\\d+\\.ffs\\.backup")));
		} finally {
			map.dispose();
		}
	}
}
