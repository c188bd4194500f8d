/*
 * Collects bug-report contents for the GUI process into a FileConsumer. For each requested run, or
 * the current run when none are given, it adds heap dumps, logs when requested, thread dumps and,
 * when enabled, the save directory. The class serves as its own BugReportHelper. A failure adding
 * one file is logged and that file skipped, so the rest of the report continues. Heap dumps go
 * under "hprof/" and save files under "save/", while logs and thread dumps keep their bare file
 * names.
 */
package com.dorsavia.launcher.mgmt;

import com.dorsavia.agent.br.BugReportHelper;
import com.dorsavia.agent.br.BugReportProcess;
import com.dorsavia.agent.br.FileConsumer;
import com.dorsavia.agent.br.IncludeFiles;
import com.dorsavia.agent.br.spi.AbstractBugReportGenerator;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Collections;
import java.util.stream.Stream;

public final class GetBugReportGUI extends AbstractBugReportGenerator implements BugReportHelper {
    private static final Log log = Logging.get(GetBugReportGUI.class);
    private final GUIRemoteManagement agent;
    private final String processId;

    public GetBugReportGUI(GUIRemoteManagement agent) {
        this.agent = agent;
        this.processId = agent.processId;
    }

    @Override
    protected BugReportHelper getHelper(BugReportProcess req) {
        return this;
    }

    @Override
    public void genBugReport(BugReportProcess req, FileConsumer zip) throws Exception {
        Collection<Integer> runIds = req.getRunIds();
        if(runIds.isEmpty()) {
            // An empty run id list falls back to this process's current run.
            runIds = Collections.singleton(agent.runId);
        }

        for (Integer runId: runIds) {
            includeHeapDumps(zip, runId);

            if(req.includeLogs()) {
                includeLogs(zip, runId);
            }

            includeThreadDumps(zip, runId);

            // A failure walking the save directory becomes a "save/error.txt" entry holding the
            // exception text instead of ending the report.
            try {
                includeFiles(req, zip);
            } catch (IOException e) {
                log.error(e, "Error while getting save/ dir");
                zip.accept("save/error.txt", e.toString());
            }
        }
    }

    /**
     * Adds files from save/ dir of the process, if enabled in request
     */
    private void includeFiles(BugReportProcess req, FileConsumer zip) throws IOException {
        // Only the SAVE and ALL settings include the save directory.
        if(req.getIncludedFiles() != IncludeFiles.SAVE && req.getIncludedFiles() != IncludeFiles.ALL) return;
        Path save = getSaveDir();
        // Files.walk descends recursively; try-with-resources closes the stream and its open
        // directory handles.
        try (Stream<Path> walk = Files.walk(save)) {
            walk.map(Path::toFile).filter(File::isFile).forEach(f -> {
                try {
                    // Entry names use forward slashes on every platform: on Windows "sub\a.txt"
                    // under save becomes "save/sub/a.txt".
                    zip.accept("save/" + save.relativize(f.toPath()).toString()
                            .replace(File.separator, "/"), f);
                } catch (Exception e) {
                    log.error(e);
                }
            });
        }
    }

    private Path getSaveDir() {
        return agent.processDir.resolve("save");
    }

    private void includeLogs(FileConsumer zip, Integer runId) throws IOException {
        // For process "gui" and run 7 this is "gui(?:-launcher)?-0*7-.*", which matches e.g.
        // "gui-7-x.log" and "gui-launcher-007-x.log" but not "gui-17-x.log"; processId is used in
        // the regex unescaped.
        String pattern = processId + "(?:-launcher)?-0*" + runId + "-.*";
        collectToZip(agent.logDir, zip, pattern);
        collectToZip(agent.processDir, zip, pattern);
    }

    private void includeThreadDumps(FileConsumer zip, Integer runId) throws IOException {
        collectToZip(agent.processDir, zip, "jstack-" + runId + "-.*");
    }

    /**
     * Adds the files directly in a directory whose names match the pattern to zip.
     */
    private void collectToZip(Path dir, FileConsumer zip, String pattern) throws IOException {
        // Depth 1 yields the directory itself and its direct children; the isFile filter drops the
        // directory.
        try (Stream<Path> walk = Files.walk(dir, 1)) {
            walk.map(Path::toFile).filter(File::isFile).filter(f -> matchesFile(f, pattern)).forEach(f -> {
                try {
                    zip.accept(f.getName(), f);
                } catch (Exception e) {
                    log.error(e);
                }
            });
        }
    }

    private boolean matchesFile(File f, String pattern) {
        // Both sides are lowercased, so matching ignores case, and String.matches requires the
        // whole name to match.
        return f.getName().toLowerCase().matches(pattern.toLowerCase());
    }

    private void includeHeapDumps(FileConsumer zip, int runId) throws Exception {
        // Reads processDir/hprof/<runId>; only its top-level files whose names end in ".hprof"
        // (case-sensitive) are added.
        File dir = agent.processDir.resolve("hprof").resolve(runId + "").toFile();
        if(dir.exists()) {
            File[] files = dir.listFiles();
            // listFiles returns null when the path is not a directory or cannot be read.
            if(files != null) {
                for (File file : files) {
                    if(file.getName().endsWith(".hprof")) {
                        zip.accept("hprof/" + file.getName(), file);
                    }
                }
            }
        }
    }


}
