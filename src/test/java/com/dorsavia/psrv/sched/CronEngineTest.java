/*
 * Drives CronEngine directly with explicit instants, so no clock or timer is involved. The side
 * effects it asks for (plan a wake-up, cancel, start or stop) are recorded as strings in effects,
 * in the order requested, and compared as a list. Each test feeds process-to-host mappings, host
 * states, scheduling configs, agent statuses and wake-ups in turn, and each answer depends on all
 * earlier calls.
 */
package com.dorsavia.psrv.sched;

import com.dorsavia.fmk2.util.evt.ListEvent;
import com.dorsavia.fmk2.util.evt.ListEventImpl;
import com.dorsavia.agent.EProcessStatus;
import com.dorsavia.psrv.ProcessStatus;
import com.dorsavia.psrv.agent.HostStatus;
import com.dorsavia.psrv.repo.ScheduleInfo;

import java.time.DayOfWeek;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.List;
import java.util.Set;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class CronEngineTest {
	private final List<String> effects = new ArrayList<>();
	/**
	 * The delay supplier returns 0 here, so a start is issued at the instant of the call; the
	 * second test builds its own engine with 1000.
	 */
	private final CronEngine engine = new CronEngine(null, new SideEffects() {
		public void rescheduleProcess(String processId, Instant instant) {
			effects.add("at " + instant + " " + processId);
		}

		public void cancelTask(String processId) {
			effects.add("cancel " + processId);
		}

		public void setProcessState(String processId, boolean state) {
			effects.add((state ? "start " : "stop ") + processId);
		}
	}, Duration.ofMinutes(5), () -> 0, 0);

	/** 09:00 to 17:00 UTC on week days */
	private static final ScheduleInfo OFFICE_HOURS = new ScheduleInfo() {
		public LocalTime getStartTime() { return LocalTime.of(9, 0); }
		public LocalTime getStopTime() { return LocalTime.of(17, 0); }
		public Set<DayOfWeek> getOpenDays() { return WEEKDAYS; }
		public ZoneId getZoneId() { return ZoneOffset.UTC; }
	};

	private static Instant at(String s) {
		return Instant.parse(s);
	}

	@Test
	public void startsInsideAndStopsOutsideTheSchedule() {
		Instant wed10 = at("2026-12-16T10:00:00Z");
		engine.processMappingChanged(wed10, Collections.singletonMap("p1", "h1"));
		engine.hostStatusChanged(wed10, "h1", HostStatus.connected);
		engine.processEvents(wed10, new ListEventImpl<>(null, SchedulingConfig.class, ListEvent.Type.INSERT,
				Collections.singletonList(new SchedulingConfig("p1", OFFICE_HOURS, 3, false, true))));
		// At a Wednesday 10:00 the process is inside its hours, so it is started at once and a
		// wake-up is planned for the 17:00 stop.
		assertEquals(PState.UP, engine.expectedCurrentState(wed10, "p1"));
		assertEquals("[at 2026-12-16T17:00:00Z p1, start p1]", effects.toString());

		// the agent reports it up; at the stop time the timer fires: stop, and the next start is Thursday 09:00
		engine.processStatusChanged(at("2026-12-16T10:00:05Z"), new ProcessStatus("p1", "h1", EProcessStatus.up, 1, 42, at("2026-12-16T10:00:05Z").toEpochMilli()));
		effects.clear();
		// The wake-up at 17:00 stops the process and plans the next start for Thursday 09:00, the
		// next open day.
		engine.wakeUp(at("2026-12-16T17:00:00Z"), "p1");
		assertEquals("[at 2026-12-17T09:00:00Z p1, stop p1]", effects.toString());
		// no start over the week end: Friday's stop is followed by Monday's start
		assertEquals(PState.DOWN, engine.expectedCurrentState(at("2026-12-19T12:00:00Z"), "p1"));
		assertEquals(at("2026-12-18T17:00:00Z"), engine.getProcessScheduledDownTime(at("2026-12-18T12:00:00Z"), "p1"));
	}

	private void status(CronEngine engine, String at, String id, EProcessStatus st, int run) {
		engine.processStatusChanged(at(at), new ProcessStatus(id, "h1", st, run, 40 + run, at(at).toEpochMilli()));
	}

	@Test
	public void dependentWaitsForItsDependencyAndCrashesAreRetriedUpToMaxRetries() throws Exception {
		// as in the server, each process starts a random delay (here one second) after its start signal
		java.lang.reflect.Field f = CronEngine.class.getDeclaredField("sideEffects");
		f.setAccessible(true);
		CronEngine engine = new CronEngine(null, (SideEffects) f.get(this.engine), Duration.ofMinutes(5), () -> 1000, 0);
		Instant t = at("2026-12-16T10:00:00Z");
		Map<String, String> map = new HashMap<>();
		map.put("db", "h1");
		map.put("app", "h1");
		engine.processMappingChanged(t, map);
		engine.hostStatusChanged(t, "h1", HostStatus.connected);
		engine.processEvents(t, new ListEventImpl<>(null, SchedulingConfig.class, ListEvent.Type.INSERT, Arrays.asList(
				new SchedulingConfig("db", OFFICE_HOURS, 1, false, true), new SchedulingConfig("app", OFFICE_HOURS, 0, false, true).deps("db"))));
		// the dependent is not started while its dependency is not ready
		assertEquals("[at 2026-12-16T10:00:01Z db, cancel app]", effects.toString());
		effects.clear();
		engine.wakeUp(at("2026-12-16T10:00:01Z"), "db");
		assertEquals("[at 2026-12-16T17:00:00Z db, start db]", effects.toString());
		// once it reports up and is ready, the dependent is planned a delay later and started then
		effects.clear();
		status(engine, "2026-12-16T10:00:02Z", "db", EProcessStatus.up, 1);
		engine.processDependencyReady(at("2026-12-16T10:00:03Z"), "db");
		engine.wakeUp(at("2026-12-16T10:00:04Z"), "app");
		// Readiness at :03 plus the one second delay plans app for :04; that wake-up then plans
		// its 17:00 stop and starts it.
		assertEquals("[at 2026-12-16T10:00:04Z app, at 2026-12-16T17:00:00Z app, start app]", effects.toString());

		// a crash is retried once (maxRetries 1); a second crash within the failure window is not
		effects.clear();
		status(engine, "2026-12-16T10:01:00Z", "db", EProcessStatus.crashed, 1);
		engine.wakeUp(at("2026-12-16T10:01:01Z"), "db");
		// The crash at 10:01:00 is retried after the one second delay, at 10:01:01.
		assertEquals("[at 2026-12-16T10:01:01Z db, at 2026-12-16T17:00:00Z db, start db]", effects.toString());
		effects.clear();
		status(engine, "2026-12-16T10:01:05Z", "db", EProcessStatus.up, 2);
		status(engine, "2026-12-16T10:02:00Z", "db", EProcessStatus.crashed, 2);
		engine.wakeUp(at("2026-12-16T10:02:01Z"), "db");
		// The second crash, one minute after the first, gets no retry: nothing is planned or
		// started.
		assertEquals("[]", effects.toString());
	}
}
