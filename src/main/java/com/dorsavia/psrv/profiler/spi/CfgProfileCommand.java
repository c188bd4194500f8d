/*
 * Adapts a Config to the ProfileCommand interface. Each getter and setter reads or writes one
 * property of the single Config held by the object, using the property constants inherited from
 * S.ProfileCommand. The Config passed in is kept and handed back by asConfig, so whoever holds it
 * sees the values the setters wrote, and the other way round. The no-argument constructor starts
 * from a new Config made by Configs.create().
 */
package com.dorsavia.psrv.profiler.spi;

import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.util.Configs;
import com.dorsavia.psrv.profiler.ProfileCommand;

/**
 * Implementing S.ProfileCommand brings PID, DURATION, LIVE and the other unqualified constants
 * into scope, so the command's property declarations apply here, not S.ProfileInfo's.
 */
public class CfgProfileCommand implements ProfileCommand, S.ProfileCommand {
    private final Config cfg;

    public CfgProfileCommand() {
        this(Configs.create());
    }

    public CfgProfileCommand(Config cfg) {
        this.cfg = cfg;
    }

    @Override
    public String getPid() {
        return PID.get(cfg);
    }

    @Override
    public void setPid(String pid) {
        PID.set(cfg, pid);
    }

    @Override
    public String getProcessType() {
        return PROCESS_TYPE.get(cfg);
    }

    @Override
    public String getProcessId() {
        return PROCESS_ID.get(cfg);
    }

    public void setProcessId(String processId) {
        PROCESS_ID.set(cfg, processId);
    }

    public void setProcessType(String type) {
        PROCESS_TYPE.set(cfg, type);
    }

    @Override
    public long getDurationMillis() {
        return DURATION.getMillis(cfg);
    }

    public void setDurationMillis(long durationMillis) {
        DURATION.set(cfg, durationMillis);
    }

    @Override
    public int getRunId() {
        return RUN_ID.getInt(cfg);
    }

    @Override
    public void setRunId(int runId) {
        RUN_ID.set(cfg, runId);
    }

    @Override
    public String getProfileType() {
        return PROFILE_TYPE.get(cfg);
    }

    @Override
    public void setProfileType(String type) {
        PROFILE_TYPE.set(cfg, type);
    }

    @Override
    public boolean isPerThread() {
        return PER_THREAD.getBool(cfg);
    }

    @Override
    public void setPerThread(boolean perThread) {
        PER_THREAD.set(cfg, perThread);
    }

    @Override
    public Config asConfig() {
        return cfg;
    }

    @Override
    public String getInterval() {
        // Read with getString, while the other string properties in this class use get.
        return INTERVAL.getString(cfg);
    }

    @Override
    public boolean isLive() {
        return LIVE.getBool(cfg);
    }

    @Override
    public String getOutputType() {
        return OUTPUT_TYPE.get(cfg);
    }

    @Override
    public void setOutputType(String outputType) {
        OUTPUT_TYPE.set(cfg, outputType);
    }

    public void setLive(boolean bool) {
        LIVE.set(cfg, bool);
    }

    public void setInterval(String interval) {
        INTERVAL.set(cfg, interval);
    }
}
