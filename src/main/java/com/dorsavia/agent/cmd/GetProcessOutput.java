/*
 * Serves a slice of an output file for a file-slice request: the agent's own stdout or error log
 * when the process type is AGENT, otherwise the stdout, stderr or a named file of one run. A
 * missing agent log or run is reported inside a normal response rather than thrown, and the slice
 * itself is read by FileSliceUtil.
 */
package com.dorsavia.agent.cmd;

import com.dorsavia.agent.Agent;
import com.dorsavia.agent.LocalRunInfo;
import com.dorsavia.agent.cmd.dto.FileInfo;
import com.dorsavia.agent.common.CSConst;
import com.dorsavia.agent.common.Command;
import com.dorsavia.fmk2.util.cfg.util.Configs;
import com.dorsavia.soa.fileslice.FS;
import com.dorsavia.soa.fileslice.FileSliceUtil;
import com.dorsavia.soa.fileslice.impl.CfgGetFileRequest;
import com.dorsavia.util.zip.SandBoxedFiles;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

public class GetProcessOutput extends Command<Agent> {

    public GetProcessOutput(Agent agent) {
        super(agent, "GetFileSlice", CSConst.REQ_GET_OUTPUT);
    }

    @Override
    protected Object query0(Object r) throws IOException {
        CfgGetFileRequest req = new CfgGetFileRequest(Configs.fromMap("GetFileSlice", (Map<String, ?>) r));
        String fileName = req.getFileName();
        String processId = req.getProcessId();
        String processType = req.getProcessType();
        if ("AGENT".equalsIgnoreCase(processType)) {
            // Any file name other than STDOUT, ignoring case, selects the agent's error file; -1
            // is passed where a run id would go.
            File logFile = "STDOUT".equalsIgnoreCase(fileName) ? parent.getLogFile() : parent.getErrFile();
            if (logFile == null) {
                return req.createResponse(FS.FileSlice.DATA, "Agent log file not found").toStringMap();
            }
            return FileSliceUtil.read(logFile, -1, req).toStringMap();
        }
        
        int runId = req.getRunId();
        LocalRunInfo run = parent.getRunInfo(processId, runId);
        if (run == null) {
            return req.createResponse(FS.FileSlice.DATA, "Run info not found on agent " + parent.getHostId() + ": #" + runId).toStringMap();
        }

        File file;
        // STDOUT and STDERR are matched case-insensitively; any other name is treated as a path.
        switch (fileName.toUpperCase()) {
        case "STDOUT":
            file = run.toFile(run.stdout);
            break;
        case "STDERR":
            file = run.toFile(run.stderr);
            break;
        default:
            file = resolveRunFile(processId, run, fileName);
        }
        return FileSliceUtil.read(file, run.id, req).toStringMap();
    }

    private File resolveRunFile(String processId, LocalRunInfo run, String fileName) throws IOException {
        File runDir = run.runDir.toFile();
        FileInfo logDirInfo = run.getLogDir();
        // A relative log directory is looked up from the process id instead of from the run
        // record.
        File logDir = logDirInfo.absolute ? logDirInfo.toFile() : parent.getProcessLogDir(processId, false);
        Path path = Paths.get(fileName);
        Path root;
        // The root is picked by which absolute directory the name starts with, log directory
        // before run directory, falling back to the process directory; e.g. a relative name such
        // as out/a.txt matches neither and resolves under the process directory.
        if (logDir != null && path.startsWith(logDir.getAbsolutePath())) {
            root = logDir.toPath();
        }
        else if (path.startsWith(runDir.getAbsolutePath())) {
            root = runDir.toPath();
        }
        else {
            root = Paths.get(parent.getProcessDir().getAbsolutePath(), processId);
        }
        // SandBoxedFiles resolves fileName against the chosen root.
        return SandBoxedFiles.safeAccess(root, fileName).toFile();
    }

}
