/*
 * Wraps one calendar day entry from a Config as a WorkDay. from binds entries that have no year to
 * a given year, and a missing month or day reads as -1.
 */
package com.dorsavia.psrv.repo.impl;

import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.psrv.repo.WorkDay;

public class CfgWorkDay implements WorkDay {
    private Config cfg;

    public CfgWorkDay(Config cfg) {
        this.cfg = cfg;
    }

    public static CfgWorkDay from(Config d, int year) {
        // A year of 0, unset or explicit, marks an entry without a year; the year is set on a
        // clone so the caller's d is left unchanged.
        if (S.Calendar.day.YEAR.getInt(d) == 0) {
            d = d.clone();
            S.Calendar.day.YEAR.set(d, year);
        }
        return new CfgWorkDay(d);
    }

    @Override
    public String getLabel() {
        return S.Calendar.day.LABEL.get(cfg);
    }

    @Override
    public int getYear() {
        return S.Calendar.day.YEAR.getInt(cfg);
    }

    @Override
    public int getMonth() {
        return S.Calendar.day.MONTH.get(cfg, -1);
    }

    @Override
    public int getDay() {
        return S.Calendar.day.DAY.get(cfg, -1);
    }

    @Override
    public boolean isWork() {
        return S.Calendar.day.WORK.getBool(cfg);
    }

    @Override
    public String toString() {
        // Zero-padded year, month and day followed by ON or OFF; a missing month or day prints as
        // -1.
        return String.format("%04d-%02d-%02d (%s)", getYear(), getMonth(), getDay(), isWork() ? "ON":"OFF");
    }
}
