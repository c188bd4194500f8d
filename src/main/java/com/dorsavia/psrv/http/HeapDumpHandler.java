/*
 * Offers HTTP routes to create, list and delete heap dumps for the process server itself, a
 * managed process, an agent host or a client session. Every route picks a HeapDumpService through
 * getService from the process type in the URL and then blocks on the returned future with a fixed
 * timeout. Creation and deletion need START_STOP or MONITOR permission plus a process access
 * check; listing has neither.
 */
package com.dorsavia.psrv.http;

import com.dorsavia.agent.heap.HeapDumpInfo;
import com.dorsavia.agent.heap.HeapDumpService;
import com.dorsavia.agent.heap.spi.HeapDumpServiceInProcess;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.psrv.ProcessServer;
import com.dorsavia.psrv.agent.HeapDumpServiceGuiOrAgent;

import flak.annotations.Delete;
import flak.annotations.Post;
import flak.annotations.Route;
import flak.jackson.JSON;
import flak.login.WithAnyPermission;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class HeapDumpHandler extends AbstractHandler {
    private static final Log log = Logging.get(HeapDumpHandler.class);

    public HeapDumpHandler(ProcessServer srv) {
        super(srv);
    }

    @Route("/api/heapDump/:processType/:processId")
    @Post
    @JSON
    @WithAnyPermission({"START_STOP", "MONITOR"})
    public HeapDumpInfo generateHeapDump(String processType, String processId) throws Exception {
        checkProcessAccess(processId);
        HeapDumpService hds = getService(processType, processId);
        log.info("Generating heap dump for %s:%s", processType, processId);
        // The run id sent along is the server's own boot run id only for type "psrv" (compared
        // ignoring case); every other type sends -1, and the call waits up to five minutes for the
        // dump.
        return hds.generateHeapDump(processId, processType.equalsIgnoreCase("psrv") ? srv.boot.getRunId() : -1)
            .get(5, TimeUnit.MINUTES);
    }

    @Route("/api/heapDump/:processType/:processId/:runId")
    @JSON
    public Collection<HeapDumpInfo> getHeapDumps(String processType, String processId, int runId) throws Exception {
        HeapDumpService hds = getService(processType, processId);
        return hds.getHeapDumpInfo(processId, runId).get(30, TimeUnit.SECONDS);
    }

    @Route("/api/heapDump/:processType/:processId/:runId")
    @Delete
    @JSON
    @WithAnyPermission({"START_STOP", "MONITOR"})
    public Boolean deleteHeapDump(String processType, String processId, int runId) throws Exception {
        checkProcessAccess(processId);
        // The dump to delete is named by the "path" field of the JSON body, together with the run
        // id from the URL.
        Map<String, Object> map = readMap();
        String path = (String) map.get("path");
        HeapDumpService hds = getService(processType, processId);
        return hds.deleteHeapDump(processId, runId, path).get(30, TimeUnit.SECONDS);
    }

    /**
     * Matches the type after lower-casing, so "PSRV" and "psrv" pick the same service; "psrv"
     * writes dumps under the server home's "hprof" directory, while the other types wrap a session
     * looked up by processId, used as a host id for "agent", and any other type throws
     * IllegalArgumentException.
     */
    private HeapDumpService getService(String processType, String processId)  {
        switch(processType.toLowerCase()) {
            case "psrv": return new HeapDumpServiceInProcess(processType,
                srv.opt.getHome().toPath().resolve("hprof").toFile());
            case "process": return new HeapDumpServiceGuiOrAgent(srv.getAgentManager().getAgentForProcess(processId),
                processType);
            case "agent": return new HeapDumpServiceGuiOrAgent(srv.getAgentManager().getSessionForHostId(processId),
                processType);
            case "client": return new HeapDumpServiceGuiOrAgent(srv.getGuiManager().getSessionProcess(processId),
                processType);
            default: throw new IllegalArgumentException("processType=" + processType);
        }
    }
}
