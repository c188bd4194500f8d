/*
 * Connects five JSON request names to the agent's asynchronous profiler. bind registers each
 * handler under its name from CSConst, so no request reaches these methods until bind has run.
 * Four handlers pass their request unchanged to agent.getAsyncProfiler() and return its Promise.
 * startProfile first resolves the process id to the agent's current run and writes that run's pid
 * and run id into the command before delegating.
 */
package com.dorsavia.agent.cmd.profiler;

import com.dorsavia.agent.Agent;
import com.dorsavia.agent.RunMonitor;
import com.dorsavia.fmk2.util.Promise;
import com.dorsavia.fmk2.util.ThrowingFunction;
import com.dorsavia.psrv.profiler.GetFile;
import com.dorsavia.psrv.profiler.GetFileResult;
import com.dorsavia.psrv.profiler.GetProfiles;
import com.dorsavia.psrv.profiler.GetProfilesResult;
import com.dorsavia.psrv.profiler.ProfileCommand;
import com.dorsavia.psrv.profiler.ProfileInfo;
import com.dorsavia.soa.impl.ibus.util.JsonRequestHandler;

import static com.dorsavia.agent.common.CSConst.JSON_DELETE_PROFILE;
import static com.dorsavia.agent.common.CSConst.JSON_GET_PROFILES;
import static com.dorsavia.agent.common.CSConst.JSON_GET_PROFILE_FILE;
import static com.dorsavia.agent.common.CSConst.JSON_START_PROFILE;
import static com.dorsavia.agent.common.CSConst.JSON_STOP_PROFILE;

public class ProfilerCommands {

    private final Agent agent;

    public ProfilerCommands(Agent agent) {
        this.agent = agent;
    }

    public void bind(JsonRequestHandler json) {
        // Each cast gives the method reference a ThrowingFunction target type whose first type
        // argument is the handler's request type.
        json.bind(JSON_START_PROFILE, (ThrowingFunction<ProfileCommand, Promise>) this::startProfile);
        json.bind(JSON_STOP_PROFILE, (ThrowingFunction<ProfileInfo, Promise>) this::stopProfile);
        json.bind(JSON_DELETE_PROFILE, (ThrowingFunction<ProfileInfo, Promise>) this::deleteProfile);
        json.bind(JSON_GET_PROFILES, (ThrowingFunction<GetProfiles, Promise>) this::getProfiles);
        json.bind(JSON_GET_PROFILE_FILE, (ThrowingFunction<GetFile, Promise>) this::getFile);
    }

    private Promise<GetProfilesResult> getProfiles(GetProfiles req) {
        return agent.getAsyncProfiler().getProfiles(req);
    }

    private Promise<GetFileResult> getFile(GetFile req) {
        return agent.getAsyncProfiler().getFile(req);
    }

    private Promise<ProfileInfo> stopProfile(ProfileInfo req) {
        return agent.getAsyncProfiler().stopProfile(req);
    }
    

    private Promise<ProfileInfo> deleteProfile(ProfileInfo req) {
        return agent.getAsyncProfiler().deleteProfile(req);
    }

    /**
     * Fills in pid and runId on the caller's command object itself rather than on a copy. The pid
     * becomes a string by concatenation, so 4321 is sent as "4321". With no current run it throws,
     * and the profiler is never asked to start.
     */
    private Promise<ProfileInfo> startProfile(ProfileCommand cmd) {
        RunMonitor run = agent.getCurrentRun(cmd.getProcessId());
        if(run == null) throw new RuntimeException("Process not running: " + cmd.getProcessId());
        cmd.setPid(run.getPid() + "");
        cmd.setRunId(run.getRunId());

        return agent.getAsyncProfiler().startProfile(cmd);
    }

}
