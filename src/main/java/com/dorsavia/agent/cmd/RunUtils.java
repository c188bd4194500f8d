/*
 * Helpers for run records stored as run-<id>.json files in a process directory. open reads one
 * record and openLastRun scans backwards for the newest record that exists. prepare picks the run
 * directory, merges a staged upload directory into it and initialises the record. downloadConfig
 * unpacks a zip from the agent into the run directory and checks each entry path. The shared JSON
 * mapper also encodes the requests in IbusDownload.
 */
package com.dorsavia.agent.cmd;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.dorsavia.agent.Agent;
import com.dorsavia.agent.LocalRunInfo;
import com.dorsavia.agent.Run;
import com.dorsavia.agent.cmd.dto.RunInfo;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.util.zip.FileUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class RunUtils {

    static final ObjectMapper JSON = new ObjectMapper();
    /**
     * The writer is bound to RunInfo, so a LocalRunInfo is serialized as that declared type.
     */
    static final ObjectWriter RUN_INFO_WRITER = JSON.writerFor(RunInfo.class);
    private static final Log log = Logging.get(RunUtils.class);

    public static LocalRunInfo open(File processDir, int runId) throws Exception {
        File runFile = new File(processDir, "run-" + runId + ".json");
        // A missing file yields null rather than an exception, which openLastRun relies on to keep
        // scanning.
        if (runFile.exists()) {
            return LocalRunInfo.read(runFile);
        } else {
            return null;
        }
    }

    public static LocalRunInfo openLastRun(File processDir, int lastRunId) throws Exception {
        // Ids run from lastRunId down to 1. With lastRunId 5 and only run-3.json on disk, ids 5, 4
        // and 3 are tried and 3 is returned; a lastRunId of 0 or below returns null without
        // reading anything.
        for (int id = lastRunId; id > 0; --id) {
            LocalRunInfo runInfo = open(processDir, id);
            if (runInfo != null) {
                return runInfo;
            }
        }
        return null ;
    }

    public static LocalRunInfo prepare(Instant now, String hostId, File processRootDir,
                                       File customRunDir, File processLogDir,
                                       int runId, boolean cleanDir) throws IOException {
        File runDir;
        // With customRunDir /data/app, runId 7 and cleanDir set, the run uses the sibling
        // /data/app-7; without cleanDir it reuses /data/app. With no custom directory the run uses
        // run-7 or run under the process root.
        if (customRunDir != null) {
            if (cleanDir) {
                runDir = new File(customRunDir.getParentFile(), customRunDir.getName() + "-" + runId);
            } else {
                runDir = customRunDir;
            }
        } else {
            runDir = new File(processRootDir, cleanDir ? "run-" + runId : "run");
        }

        // rename upload-to-run-dir to runDir
        Path uploadToRunDir = processRootDir.toPath().resolve("upload-to-run-dir");
        // The staged contents are copied into runDir and the staging directory is then deleted, so
        // each staged upload lands in exactly one run.
        if (Files.exists(uploadToRunDir) && uploadToRunDir.toFile().isDirectory()) {
            FileUtil.copyTree(uploadToRunDir.toFile(), runDir, null);
            FileUtil.deleteRecursively(uploadToRunDir.toFile(), null, true);
        }

        // The process name passed to the record is the process root directory's name.
        return LocalRunInfo.init(now, processRootDir.getName(), hostId,
                processRootDir, processLogDir, runId, runDir);
    }

    public static void downloadConfig(Agent agent, Run run) throws IOException {
        byte[] data = agent.downloadConfig(run.getProcessId());
        // A null result means there is no configuration to unpack, and the run directory is left
        // as it is.
        if (data != null) {
            File dir = run.getState().runDir.toFile();
            ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(data));
            ZipEntry e;
            while ((e = zip.getNextEntry()) != null) {
                // Directory entries and file entries both resolve through entryFile, so every path
                // is checked before anything is created.
                if (e.isDirectory()) {
                    entryFile(dir, e.getName()).mkdirs();
                } else {
                    log.info("Copying file %s to %s", e.getName(), dir);
                    File file = entryFile(dir, e.getName());
                    // Parents are created because an archive may list a file without listing its
                    // directory first.
                    file.getParentFile().mkdirs();
                    com.dorsavia.io.Files.pipe(zip, new FileOutputStream(file));
                }
            }
        }
    }

    /**
     * Canonical paths resolve ".." and symbolic links. For example, entry "../x" under /runs/r1
     * becomes /runs/x, which lacks the prefix /runs/r1/ and is rejected. The trailing separator
     * also stops /runs/r10 from passing as a child of /runs/r1.
     */
    private static File entryFile(File dir, String name) throws IOException {
        File file = new File(dir, name);
        String base = dir.getCanonicalPath();
        String path = file.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        if (!path.equals(base) && !path.startsWith(prefix)) {
            throw new IOException("Entry is outside of the target directory: " + name);
        }
        return file;
    }

    public static String toRunInfoJson(LocalRunInfo runInfo) throws JsonProcessingException {
        return RUN_INFO_WRITER.writeValueAsString(runInfo);
    }
}
