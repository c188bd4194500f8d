/*
 * Heap dump handler that places dumps under processDir/hprof, ignoring the process type and id
 * passed to getOutputDir. generate opens a JMX connection through getBeanConnection and asks
 * HeapDumpServiceRemote to dump the process named by the request's "processId", tagged with the
 * current run id.
 */
package com.dorsavia.launcher.mgmt;

import com.dorsavia.agent.heap.HeapDumpInfo;
import com.dorsavia.agent.heap.spi.HeapDumpRequestHandler;
import com.dorsavia.agent.heap.spi.HeapDumpServiceRemote;
import com.dorsavia.fmk2.util.Promise;

import java.nio.file.Path;
import java.util.Map;

public class HeapDumpRequestHandlerGUI extends HeapDumpRequestHandler {
    private final GUIRemoteManagement parent;

    public HeapDumpRequestHandlerGUI(GUIRemoteManagement parent) {
        this.parent = parent;
    }

    @Override
    protected Path getOutputDir(String processType, String processId) {
        return parent.processDir.resolve("hprof");
    }

    public Promise<HeapDumpInfo> generate(Map<String, String> req) throws Exception {
        String processId = req.get("processId");
        return new HeapDumpServiceRemote("client", getOutputDir("client", processId).toFile(), parent.getBeanConnection())
                .generateHeapDump(processId, parent.runId);
    }

}
