/*
 * Agent-side heap dump handler. exec picks a target by processType, ignoring case. "process" dumps
 * a managed process over its RemoteProcessMonitor connection into its process dir/hprof, tagged
 * with the current run id. "agent" dumps the agent's own JVM in-process into home/hprof with run
 * id 0. getOutputDir gives the base class the same two directories.
 */
package com.dorsavia.agent;

import com.dorsavia.agent.heap.HeapDumpInfo;
import com.dorsavia.agent.heap.spi.HeapDumpRequestHandler;
import com.dorsavia.agent.heap.spi.HeapDumpServiceInProcess;
import com.dorsavia.agent.heap.spi.HeapDumpServiceRemote;
import com.dorsavia.agent.monitor.RemoteProcessMonitor;
import com.dorsavia.fmk2.util.Promise;

import java.io.File;
import java.nio.file.Path;
import java.util.Map;

public class HeapDumpRequestHandlerAgent extends HeapDumpRequestHandler {

    private final Agent parent;

    public HeapDumpRequestHandlerAgent(Agent parent)
    {
        this.parent = parent;
    }

    public Promise<HeapDumpInfo> exec(Map<String, String> req) throws Exception
    {
        final String processId = req.get("processId");
        final String processType = req.get("processType").toLowerCase();

        switch (processType)
        {
        case "process":
            {
                final var run = parent.getCurrentRun(processId);
                final int runId = run.getRunId();
                final File output = getOutputDir(processType, processId).toFile();
                final RemoteProcessMonitor mon = parent.getProcessMonitor(processId);
                // Without a monitor there is no connection to the process, so the request fails
                // instead of dumping.
                if (mon != null)
                {
                    final var hds = new HeapDumpServiceRemote("client", output, mon.connect());
                    return hds.generateHeapDump(processId, runId);
                }
                else
                    throw new RuntimeException("Cannot connect to process " + processId);
            }

        case "agent":
            {
                // The agent is not a run, so its dumps use run id 0.
                final int runId = 0;
                final File output = parent.opt.getHome().resolve("hprof").toFile();
                final var hds = new HeapDumpServiceInProcess("agent", output);
                return hds.generateHeapDump(processId, runId);
            }

        default:
            throw new IllegalArgumentException("Unexpected process type: " + processType);
        }
    }

    /**
     * For any type other than process or agent it throws IllegalArgumentException.
     */
    @Override
    protected Path getOutputDir(final String processType, final String processId)
    {
        switch (processType.toLowerCase())
        {
        case "process":
            return parent.getProcessPath(processId).resolve("hprof");

        case "agent":
            return parent.opt.getHome().resolve("hprof");

        default:
            throw new IllegalArgumentException(processType);
        }
    }
}
