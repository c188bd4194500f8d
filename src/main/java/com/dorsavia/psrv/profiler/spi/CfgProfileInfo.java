/*
 * Backs the ProfileInfo interface with a Config. Each property accessor maps to a constant of
 * S.ProfileInfo and reads or writes that one shared Config, which asConfig returns as is. The list
 * of report file names is the only state kept outside the Config, so it does not travel with
 * asConfig. Subclasses such as CfgGetFile reach the same Config through the protected field to add
 * their own keys. Both constructors end in the Config one, and the no-argument form supplies a
 * fresh Configs.create().
 */
package com.dorsavia.psrv.profiler.spi;

import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.util.Configs;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.psrv.profiler.ProfileInfo;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;

public class CfgProfileInfo implements ProfileInfo, S.ProfileInfo {
    private static final Log log = Logging.get(CfgProfileInfo.class);

    /**
     * Shared with subclasses and never reassigned after construction.
     */
    protected final Config cfg;

    /**
     * getFiles returns this very ArrayList rather than a copy, so callers that add or remove names
     * change what later calls see.
     */
    private Collection<String> reports = new ArrayList<>();

    public CfgProfileInfo() {
        this(Configs.create());
    }

    /**
     * Keeps the given Config itself, so values already in it show through the getters at once.
     */
    public CfgProfileInfo(Config cfg) {
        this.cfg = cfg;
    }

    @Override
    public String getId() {
        return ID.get(cfg);
    }

    @Override
    public String getPid() {
        return PID.get(cfg);
    }

    @Override
    public String getInterval() {
        return INTERVAL.get(cfg);
    }

    @Override
    public boolean isLive() {
        return LIVE.getBool(cfg);
    }

    @Override
    public void setLive(boolean live) {
        LIVE.set(cfg, live);
    }

    @Override
    public boolean isPending() {
        return PENDING.getBool(cfg);
    }

    public void setPid(String pid) {
        PID.set(cfg, pid);
    }

    public void setId(String id) {
        ID.set(cfg, id);
    }

    @Override
    public void setPending(boolean pending) {
        PENDING.set(cfg, pending);
    }

    @Override
    public String getError() {
        return ERROR.get(cfg);
    }

    @Override
    public void setError(String error) {
        ERROR.set(cfg, error);
    }

    @Override
    public void save() {
        log.warn("save() not implemented");
    }

    @Override
    public void setProcessId(String processId) {
        PROCESS_ID.set(cfg, processId);
    }

    @Override
    public void setProcessType(String processType) {
        PROCESS_TYPE.set(cfg, processType);
    }

    @Override
    public void setRunId(int runId) {
        RUN_ID.set(cfg, runId);
    }

    /**
     * The run id is read with getInt and the times with getLng, matching the IntPty and LongPty
     * types declared in S.ProfileInfo.
     */
    @Override
    public int getRunId() {
        return RUN_ID.getInt(cfg);
    }

    @Override
    public String getProcessType() {
        return PROCESS_TYPE.get(cfg);
    }

    @Override
    public String getProcessId() {
        return PROCESS_ID.get(cfg);
    }

    @Override
    public Path getDir() {
        return null;
    }

    @Override
    public Collection<String> getFiles() {
        return reports;
    }

    @Override
    public Config asConfig() {
        return cfg;
    }

    @Override
    public void write(String fileName, String contents) throws IOException {
        log.warn("write() not implemented in %s", this.getClass());
    }

    @Override
    public String getProfileType() {
        // PROFILE_TYPE is declared with def("cpu") in S.ProfileInfo.
        return PROFILE_TYPE.get(cfg);
    }

    @Override
    public void setProfileType(String type) {
        PROFILE_TYPE.set(cfg, type);
    }

    @Override
    public void setStartTime(long timeMillis) {
        START_TIME.set(cfg, timeMillis);
    }

    @Override
    public void setStopTime(long timeMillis) {
        STOP_TIME.set(cfg, timeMillis);
    }

    @Override
    public long getStartTime() {
        return START_TIME.getLng(cfg);
    }

    @Override
    public long getStopTime() {
        return STOP_TIME.getLng(cfg);
    }

    @Override
    public String getOutputType() {
        return OUTPUT_TYPE.get(cfg);
    }

    @Override
    public void setOutputType(String outputType) {
        OUTPUT_TYPE.set(cfg, outputType);
    }

    @Override
    public void setInterval(String interval) {
        INTERVAL.set(cfg, interval);
    }
}
