/*
 * Serves JSON endpoints that report process runs. Per-process run lists and details come from the
 * agent manager, which is taken from the server once at construction. Client runs come from the
 * GUI manager's promise, awaited with a 30_000 bound. Server-side runs come from the boot
 * component. Responses are marked @Compress.
 */
package com.dorsavia.psrv.http;

import com.dorsavia.agent.cmd.dto.RunInfo;
import com.dorsavia.psrv.ProcessServer;
import com.dorsavia.psrv.agent.BusAgentManager;
import com.dorsavia.soa.impl.proto.dto.ClientRuns;
import com.dorsavia.soa.spi.ProcessRun;

import flak.annotations.Compress;
import flak.annotations.Route;
import flak.jackson.JSON;

import java.util.Collection;
import java.util.List;

@Compress
public class RunHandler extends AbstractHandler {
    private final BusAgentManager mgr;

    public RunHandler(ProcessServer srv) {
        super(srv);
        // Looked up once at construction; every later request reuses this instance.
        this.mgr = this.srv.getAgentManager();
    }

    @Route("/api/run/:processId/:runId")
    @JSON
    public RunInfo getRunDetail(String processId, int runId) throws Exception {
        return mgr.getRun(processId, runId, true);
    }

    @Route("/api/run/:processId")
    @JSON
    public List<RunInfo> getRuns(String processId) {
        return mgr.getRuns(processId, true);
    }

    @Route("/api/clientRun/:processId")
    @JSON
    public ClientRuns getClientRuns(String processId) throws Exception {
        // Blocks the request thread until the GUI manager's promise completes or the 30_000 bound
        // passed to get runs out.
        return srv.getGuiManager().getRuns(processId).get(30_000);
    }

    @Route("/api/psrvRuns")
    @JSON
    public Collection<ProcessRun> getPsrvRuns() {
        return srv.boot.getRuns();
    }
}
