/*
 * Stores bytes sent by a client in a file under a process's run directory. The target directory is
 * the current run's runDir when a current run exists. Otherwise it is an upload-to-run-dir folder
 * under the agent's process directory for that process id. The request path is resolved against
 * that directory, and the file is written only if it stays under it.
 */
package com.dorsavia.agent.cmd;

import com.dorsavia.agent.Agent;
import com.dorsavia.agent.common.CSConst;
import com.dorsavia.agent.common.Command;
import com.dorsavia.io.Files;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.util.zip.FileUtil;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Optional;

public class UploadFile extends Command<Agent> {
    private static final Log log = Logging.get(UploadFile.class);

    public UploadFile(Agent parent) {
        super(parent, "GET_FILE", CSConst.CMD_UPLOAD_FILE);
    }

    @SuppressWarnings("Duplicates")
    @Override
    protected byte[] query0(Object req) throws IOException {
        Map map = (Map) req;
        String processId = (String) map.get("processId");
        Path path = Paths.get((String) map.get("path"));
        byte[] data = (byte[]) map.get("data");
        Path runDir = Optional.ofNullable(parent.getCurrentRun(processId))
                .map(r -> parent.getRunInfo(processId, r.getRunId()))
                .map(i -> i.runDir.toPath())
                .orElseGet(() -> Paths.get(parent.getProcessDir().getAbsolutePath(), processId)
                        .resolve("upload-to-run-dir"));

        log.info("Received upload of file %s for process %s. Storing file in %s", path, processId, runDir);

        // If the request path is absolute, resolve returns it unchanged instead of nesting it
        // under runDir, so the isUnder check below is what keeps it inside.
        Path file = runDir.resolve(path);

        if (!FileUtil.isUnder(file, runDir)) {
            throw new IllegalArgumentException("Invalid access");
        }
        Files.store(file.toFile(), data);
        return null;
    }

}
