/*
 * Stored record of one profiling session: its id, PID, pending and error state, start and stop
 * times, directory and the files in it. Callers change it through the setters and persist it with
 * save. The write method stores a named text file beside the record. Jackson deserializes it as
 * CfgProfileInfo and ignores unknown properties.
 */
package com.dorsavia.psrv.profiler;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.psrv.profiler.spi.CfgProfileInfo;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Collection;

@JsonDeserialize(as=CfgProfileInfo.class)
@JsonIgnoreProperties(ignoreUnknown=true)
public interface ProfileInfo extends ProfileId {

    /**
     * @return the short ID of the profile
     */
    String getId();
    String getPid();

    String getInterval();
    boolean isLive();
    void setLive(boolean live);
    /**
     * AsyncProfiler sets this true at start and false on stop or on a failed start; stopProfile
     * returns early when it is already false.
     */
    boolean isPending();
    void setPending(boolean pending);
    String getError();
    void setError(String error);
    void setProcessId(String processId);

    void setProcessType(String processType);

    void setRunId(int runId);

    Path getDir();

    Collection<String> getFiles();

    void write(String fileName, String s) throws IOException;

    /**
     * output file
     */
    String getOutputType();
    void setOutputType(String outputType);

    /**
     * profiling interval
     */
    void setInterval(String interval);

    String getProfileType();
    void setProfileType(String profileName);

    long getStartTime();
    void setStartTime(long startTime);

    long getStopTime();
    void setStopTime(long stopTime);

	void save();

	Config asConfig();
}
