/*
 * Reads a schedule (start and stop time, open days and time zone) from a configuration tree,
 * converting the stored values into `java.time` types.
 */
package com.dorsavia.psrv.repo.impl;

import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.psrv.repo.ScheduleInfo;

import java.time.DayOfWeek;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.Optional;
import java.util.Set;
import java.util.TimeZone;

public class CfgScheduleInfo implements ScheduleInfo {
    private final Config cfg;

    public CfgScheduleInfo(final Config cfg) {
        this.cfg = cfg;
    }

    @Override
    public LocalTime getStartTime() {
        return S.ScheduleInfo.START_TIME.get(this.cfg);
    }

    @Override
    public LocalTime getStopTime() {
        return S.ScheduleInfo.STOP_TIME.get(this.cfg);
    }

    @Override
    public Set<DayOfWeek> getOpenDays() {
        // The raw opening-days value is turned into a set of weekdays by the interface's
        // `parseDays`.
        return ScheduleInfo.parseDays(S.ScheduleInfo.OPENING_DAYS.get(this.cfg));
    }

    @Override
    public ZoneId getZoneId() {
        // An unset time zone yields null instead of a default zone; a set one is converted from
        // `TimeZone` to `ZoneId`.
        return Optional.ofNullable(S.ScheduleInfo.TIME_ZONE.get(this.cfg)).map(TimeZone::toZoneId).orElse(null);
    }

    /**
     * Maps a missing configuration to a missing schedule, so callers can pass an absent node
     * straight through.
     */
    public static ScheduleInfo fromConfig(final Config cfg) {
        if (cfg == null) {
            return null;
        }
        return new CfgScheduleInfo(cfg);
    }
}
