/*
 * Binary command "GetFileSlice" (id 62) that reads part of a process file. The parameter map
 * becomes a CfgGetFileRequest, and the file name is resolved via the management's
 * RemoteFileManagerGUI, either as a symbolic name or as a path under the run directory. The slice
 * is returned as a string map.
 */
package com.dorsavia.launcher.mgmt;

import com.dorsavia.agent.common.Command;
import com.dorsavia.fmk2.util.cfg.util.Configs;
import com.dorsavia.soa.fileslice.FileSliceUtil;
import com.dorsavia.soa.fileslice.impl.CfgGetFileRequest;

import java.io.File;
import java.io.IOException;
import java.util.Map;

public class GetProcessOutputGUI extends Command<GUICommands> {

    public GetProcessOutputGUI(GUICommands agent) {
        super(agent, "GetFileSlice", 62);
    }

    @Override
    protected Object query0(Object params) throws IOException {
        CfgGetFileRequest req = new CfgGetFileRequest(Configs.fromMap("GetFileSlice", (Map)params));
        String fileName = req.getFileName();
        int runId = req.getRunId();
        // parent is the GUICommands, whose parent is the GUIRemoteManagement that owns the file
        // manager.
        File file = parent.parent.fileManager.resolveFile(fileName, runId);
        return FileSliceUtil.read(file, req.getRunId(), req).toStringMap();
    }
}
