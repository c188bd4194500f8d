/*
 * Presents a work calendar backed by a Config node: the id and name come from S.Calendar keys, and
 * each "day" child node becomes a CfgWorkDay, either as stored or resolved against a given year,
 * and is returned sorted. On-save listener handling is inherited from OnSaveTool, and asConfig
 * exposes the node.
 */
package com.dorsavia.psrv.repo.impl;

import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.psrv.repo.WorkCalendar;
import com.dorsavia.psrv.repo.WorkDay;

import java.io.File;
import java.util.Collection;
import java.util.stream.Collectors;

public class CfgCalendar extends OnSaveTool<WorkCalendar> implements WorkCalendar {
    private Config cfg;

    public CfgCalendar(Config cfg) {
        this.cfg = cfg;
    }

    @Override
    public String getId() {
        return S.Calendar.ID.get(cfg);
    }

    @Override
    public String getName() {
        return S.Calendar.NAME.get(cfg);
    }

    @Override
    public Collection<WorkDay> getExceptionalDays() {
        return  cfg.streamNodes("day").map(CfgWorkDay::new).sorted().collect(Collectors.toList());
    }

    @Override
    public Collection<WorkDay> getExceptionalDays(int year) {
        return  cfg.streamNodes("day").map(d -> CfgWorkDay.from(d, year)).sorted().collect(Collectors.toList());
    }

    @Override
    public Config asConfig() {
        return cfg;
    }

    @Override
    public File getDir() {
        // A calendar read from config has no directory, so callers get null.
        return null;
    }
}
