/*
 * Serves HTTP routes that start, stop, delete and list profiling sessions and download profile
 * report files. Each route turns its query into a profile request object, and getProfiler picks
 * the profiler by processType. For "process", that is the profiler of the agent running the
 * process; for "psrv", it is the server's own profiler. Calls on a profiler return futures, and
 * each route waits for the result for up to 30 seconds. The start, stop, delete and download
 * routes check access to the process before calling the profiler.
 */
package com.dorsavia.psrv.http;

import com.dorsavia.agent.utils.SysUtil;
import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.Property;
import com.dorsavia.fmk2.util.cfg.Schema;
import com.dorsavia.fmk2.util.cfg.util.Configs;
import com.dorsavia.psrv.ProcessServer;
import com.dorsavia.psrv.agent.BusAgentSession;
import com.dorsavia.psrv.profiler.GetProfiles;
import com.dorsavia.psrv.profiler.GetProfilesResult;
import com.dorsavia.psrv.profiler.ProfileId;
import com.dorsavia.psrv.profiler.ProfileInfo;
import com.dorsavia.psrv.profiler.Profiler;
import com.dorsavia.psrv.profiler.spi.CfgGetFile;
import com.dorsavia.psrv.profiler.spi.CfgProfileCommand;
import com.dorsavia.psrv.profiler.spi.CfgProfileInfo;
import com.dorsavia.psrv.profiler.spi.S;

import flak.Query;
import flak.annotations.Post;
import flak.annotations.Route;
import flak.jackson.JSON;
import flak.login.WithAnyPermission;

import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;

public class ProfileHandler extends AbstractHandler {
    ProfileHandler(ProcessServer srv) {
        super(srv);
    }

    @Post
    @JSON
    @Route("/api/profiler/startProfile")
    @WithAnyPermission({"START_STOP", "MONITOR"})
    public ProfileInfo startProfile(Query q) throws Exception {
        // Each schema property is filled from the query parameter with the same name.
        Config cfg = createConfig(q, S.ProfileCommand._SCHEMA);
        CfgProfileCommand cmd = new CfgProfileCommand(cfg);

        checkProcessAccess(cmd.getProcessId());

        // When the server itself is profiled, the pid is set to this JVM's own process id.
        if ("psrv".equals(cmd.getProcessType())) {
            cmd.setPid(String.valueOf(SysUtil.getPid()));
        }

        // get with a timeout throws TimeoutException if the profiler has not answered within 30
        // seconds.
        return getProfiler(cmd).startProfile(cmd).get(30, TimeUnit.SECONDS);
    }

    private static Config createConfig(Query q, Schema schema) {
        // Only properties declared in the schema are copied; other query parameters are ignored.
        Config cfg = Configs.create();
        for (Property<?> pty : schema.getProperties()) {
            cfg.set(pty.getName(), q.get(pty.getName()));
        }
        return cfg;
    }

    @Post
    @JSON
    @Route("/api/profiler/stopProfile")
    @WithAnyPermission({"START_STOP", "MONITOR"})
    public ProfileInfo stopProfile(Query q) throws Exception {
        CfgProfileInfo p = getProfileInfo(q);

        checkProcessAccess(p.getProcessId());

        return getProfiler(p).stopProfile(p).get(30, TimeUnit.SECONDS);
    }

    @Post
    @JSON
    @Route("/api/profiler/deleteProfile")
    @WithAnyPermission({"START_STOP", "MONITOR"})
    public ProfileInfo deleteProfile(Query q) throws Exception {
        CfgProfileInfo p = getProfileInfo(q);

        checkProcessAccess(p.getProcessId());

        return getProfiler(p).deleteProfile(p).get(30, TimeUnit.SECONDS);
    }

    @NotNull
    private CfgProfileInfo getProfileInfo(Query q) {
        CfgProfileInfo p = new CfgProfileInfo();
        p.setId(q.get("profileId"));
        p.setProcessId(q.get("processId"));
        p.setProcessType(q.get("processType"));
        // A missing runId becomes -1 here, while getProfiles defaults it to 0.
        p.setRunId(q.getInt("runId", -1));
        return p;
    }

    private Profiler getProfiler(ProfileId p) {
        // A null type is rejected here because a switch on a null String would throw
        // NullPointerException.
        if (p.getProcessType() == null) {
            throw new IllegalArgumentException("Process type not specified in " + p);
        }

        // Example: "process" with an unknown process id throws IllegalStateException; "psrv" uses
        // the server profiler; any other value throws IllegalArgumentException.
        switch (p.getProcessType()) {
            case "process":
                BusAgentSession agent = srv.getAgentManager().getAgentForProcess(p.getProcessId());
                if (agent == null) {
                    throw new IllegalStateException("Could not find agent for process " + p.getProcessId());
                }
                return agent.getProfiler();
            case "psrv":
                return srv.boot.getProfiler();
            default:
                throw new IllegalArgumentException("Unexpected process type: " + p.getProcessType());
        }
    }

    @JSON
    @Route("/api/profiler/getProfiles")
    public GetProfilesResult getProfiles(Query q) throws Exception {
        String processType = q.get("processType");
        String processId = q.get("processId");
        int runId = q.getInt("runId", 0);
        GetProfiles req = new GetProfiles(processType, processId, runId);

        // The same request object selects the profiler and is then sent to it.
        return getProfiler(req).getProfiles(req).get(30, TimeUnit.SECONDS);
    }

    @Route("/api/profiler/getReport")
    public byte[] getFile(Query q) throws Exception {
        String fileName = q.get("fileName");

        // The download file name header is set before the file is fetched from the profiler.
        setFileNameHeader(fileName);

        // Configs.create takes alternating keys and values; the query's profileId is stored under
        // "id".
        Config cfg = Configs.create(
                "processId", q.get("processId"),
                "processType", q.get("processType"),
                "runId", q.get("runId"),
                "id", q.get("profileId"),
                "fileName", fileName
        );

        CfgGetFile req = new CfgGetFile(cfg);

        checkProcessAccess(req.getProcessId());

        // Only the raw bytes of the returned file are sent back as the response body.
        return getProfiler(req).getFile(req).get(30, TimeUnit.SECONDS).getData();
    }
}
