/*
 * Maps a requested file name to a file of the process: three symbolic names select the newest
 * matching log of a run, and any other name is a path that must stay within the run directory.
 */
package com.dorsavia.launcher.mgmt;

import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;

import java.io.File;
import java.nio.file.Path;
import java.util.Arrays;

class RemoteFileManagerGUI {
    private static final Log log = Logging.get(RemoteFileManagerGUI.class);
    private final String processId;
    private final File runDir;
    private final File logDir;

    RemoteFileManagerGUI(String processId, File runDir) {
        this.processId = processId;
        this.runDir = runDir;
        this.logDir = new File(runDir, "logs");
    }

    File resolveFile(String fileName, int runId) {
        if(fileName.equals("STDOUT")) {
            // STDOUT matches names ending in ".log" preceded by any character except 'r', which
            // leaves out names like "stderr.log", and skips gc logs; logs/ is searched before the
            // run directory.
            return findLatest(processId, "[^r]\\.log", ".*-gc-.*", runId, logDir, runDir);
        } else if(fileName.equals("STDERR")) {
            return findLatest(processId, "(\\.err|stderr\\.log)", null, runId, logDir, runDir);
        } else if(fileName.equals("LAUNCHER")) {
            return  findLatest(processId + "-launcher", "(\\.log)", null, runId,
                    logDir);
        } else {
            // Normalizing resolves "..", so "../other.txt" ends up outside the run directory and
            // is rejected.
            File file = new File(runDir, fileName);
            Path base = runDir.toPath().toAbsolutePath().normalize();
            Path target = file.toPath().toAbsolutePath().normalize();
            if (!target.startsWith(base)) {
                throw new IllegalArgumentException("Invalid file name: " + fileName);
            }
            return file;
        }
    }

    private File findLatest(String processId, String suffix, String exclude, int runId, File ... dirs) {
        // The first directory with any match decides; later directories are not consulted, and no
        // match anywhere throws.
        for(File dir: dirs) {
            File[] file = findWithRunId(processId, dir, suffix, exclude, runId);
            if(file != null && file.length > 0) return latest(file);
        }
        throw new IllegalStateException("Can't resolve file with suffix "  + suffix + " for process " + processId);
    }

    private File[] findWithRunId(String processId, File dir, String suffix, String exclude, int runId) {
        // Names look like processId, a run number, eight digits, then anything ending in the
        // suffix, e.g. "gui-12-" plus eight digits plus "-out.log"; processId is used in the regex
        // unescaped.
        String pattern = processId + "-\\d+-\\d{8}-.*" + suffix;
        File[] res = dir.listFiles(f -> {
            String name = f.getName();
            return name.matches(pattern) && (exclude == null || !name.matches(exclude));
        });
        if(log.isDebugEnabled()) {
            log.debug("Found %d file names with runId: %s", res == null ? 0: res.length, pattern);
        }

        if(res != null && res.length > 0) {
            // Only the "\d+" run field is replaced, leaving "\d{8}" intact: run 12 gives
            // "gui-12-\d{8}-.*" plus the suffix.
            String patternWithTargetRunId = pattern.replace("\\d+", Integer.toString(runId));
            res = dir.listFiles(f -> {
                String name = f.getName();
                return name.matches(patternWithTargetRunId) && (exclude == null || !name.matches(exclude));
            });

            if(log.isDebugEnabled()) {
                log.debug("Found %d files matching %s", res == null ? 0 : res.length, patternWithTargetRunId);
            }
            // Run-tagged files exist but none for this run, so null tells findLatest to try the
            // next directory; when the first pass finds nothing, res is returned as is.
            if(res == null || res.length == 0) return null;
        }

        return res;
    }

    private static File latest(File[] file) {
        // Files sort in path order, so the last one has the greatest name, which under the shared
        // prefix is decided by the eight-digit field and then the rest.
        Arrays.sort(file);
        return file[file.length - 1];
    }

}
