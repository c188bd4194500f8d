/*
 * Describes a profiling run to start: target PID, event type, interval, output format, and
 * per-thread and live flags. A positive duration makes AsyncProfiler stop the run automatically;
 * Jackson deserializes it as CfgProfileCommand.
 */
package com.dorsavia.psrv.profiler;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.psrv.profiler.spi.CfgProfileCommand;

@JsonDeserialize(as=CfgProfileCommand.class)
public interface ProfileCommand extends ProfileId {
    String getPid();
    void setPid(String pid);
    long getDurationMillis();
    void setRunId(int runId);
    void setOutputType(String outputType);
    void setProfileType(String profileType);
    boolean isPerThread();
    void setPerThread(boolean perThread);

	Config asConfig();

	String getInterval();

	boolean isLive();
}
