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
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class CronEngineTest {
	private final List<String> effects = new ArrayList<>();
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
		assertEquals(PState.UP, engine.expectedCurrentState(wed10, "p1"));
		assertEquals("[at 2026-12-16T17:00:00Z p1, start p1]", effects.toString());

		// the agent reports it up; at the stop time the timer fires: stop, and the next start is Thursday 09:00
		engine.processStatusChanged(at("2026-12-16T10:00:05Z"), new ProcessStatus("p1", "h1", EProcessStatus.up, 1, 42, at("2026-12-16T10:00:05Z").toEpochMilli()));
		effects.clear();
		engine.wakeUp(at("2026-12-16T17:00:00Z"), "p1");
		assertEquals("[at 2026-12-17T09:00:00Z p1, stop p1]", effects.toString());
		// no start over the week end: Friday's stop is followed by Monday's start
		assertEquals(PState.DOWN, engine.expectedCurrentState(at("2026-12-19T12:00:00Z"), "p1"));
		assertEquals(at("2026-12-18T17:00:00Z"), engine.getProcessScheduledDownTime(at("2026-12-18T12:00:00Z"), "p1"));
	}
}
