/*
 * Orders processes by the instant their configured daily start time falls on today's date, with
 * both the date and the time taken in each process's own time zone. The clock is read once in the
 * constructor, together with the server's default schedule settings, which fill in a start time or
 * zone that a process leaves unset. compare() turns each process into an instant via
 * getScheduledStartInstant and compares the instants, placing processes without one last.
 */
package com.dorsavia.psrv.util.process;

import com.dorsavia.fmk2.util.cfg.AbstractProperty;
import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.psrv.ProcessServer;
import com.dorsavia.psrv.repo.Environment;
import com.dorsavia.psrv.repo.Process;
import com.dorsavia.psrv.repo.ScheduleInfo;
import com.dorsavia.psrv.repo.impl.S;
import com.dorsavia.util.SharedTimeProvider;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Comparator;
import java.util.Objects;
import java.util.Optional;
import java.util.TimeZone;

public class ProcessScheduleComparator implements Comparator<Process> {
	/**
	 * Fixed at construction so every comparison within one sort uses the same day; a comparator
	 * kept across midnight keeps the old date.
	 */
	private final Instant currentTime;
	private final ScheduleInfo defaultScheduleInfo;

	public ProcessScheduleComparator(ProcessServer srv) {
		final Environment env = srv.getEnvironment();

		this.currentTime = Instant.ofEpochMilli(SharedTimeProvider.get(srv.getContext().getAppContext()).currentTimeMillis());
		this.defaultScheduleInfo = env.getSettings().getScheduleInfo(env.getCalendarMgr());
	}

	@Override
	public int compare(Process p1, Process p2) {
		// Equal ids return 0 without reading any configuration.
		if (Objects.equals(p1.getId(), p2.getId())) {
			return 0;
		}

		// A process with no start time or zone, even after defaults, sorts after every process that
		// has both, and compares equal to another such process.
		Instant p1Start = getScheduledStartInstant(p1);
		if (p1Start == null) {
			return getScheduledStartInstant(p2) == null ? 0 : 1;
		}

		Instant p2Start = getScheduledStartInstant(p2);
		if (p2Start == null) {
			return -1;
		}

		// Comparing instants rather than local times puts different zones on one axis: 06:00 in a
		// zone at UTC+2 is 04:00 UTC and sorts before 05:00 in a UTC zone.
		return p1Start.compareTo(p2Start);
	}

	private Instant getScheduledStartInstant(Process process) {
		Config cfg = process.asConfig();
		LocalTime startTime = getConfig(S.Process.START_TIME, cfg)
			.orElse(defaultScheduleInfo.getStartTime());
		ZoneId zoneId = getConfig(S.Process.TIME_ZONE, cfg)
			.map(TimeZone::toZoneId)
			.orElse(defaultScheduleInfo.getZoneId());

		if (startTime == null || zoneId == null) {
			return null;
		}

		// The date is taken in the process's own zone, so near midnight two zones can give
		// different calendar dates for the same clock instant.
		LocalDate today = LocalDate.from(currentTime.atZone(zoneId));
		// With a null preferred offset, java.time moves a local time in a spring-forward gap later
		// by the gap length and picks the earlier offset in an autumn overlap.
		return ZonedDateTime.ofLocal(startTime.atDate(today), zoneId, null).toInstant();
	}

	/**
	 * Turns an unset property into an empty Optional so the caller can fall back to the default
	 * schedule.
	 */
	private static <T> Optional<T> getConfig(AbstractProperty<T> prop, Config cfg) {
		return prop.isSet(cfg) ? Optional.of(prop.get(cfg)) : Optional.empty();
	}
}
