/*
 * Deletes launcher output older than a given number of days. This covers log, error,
 * flight-recording and thread-dump files directly inside a process directory and its logs folder,
 * plus run records named run-* under a run-info directory. Each deletion is attempted on its own,
 * and a failure is logged as a warning instead of stopping the purge.
 */
package com.dorsavia.launcher.gui;

import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

class PurgeTool {

    private static final Log log = Logging.get(PurgeTool.class);

    static void purgeOldFiles(Path runDir, Path runInfoDir, int days) throws IOException {
        // Cutoff in epoch milliseconds; with days 10, anything last modified more than ten days
        // ago qualifies.
        long t = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(days);
        purgeLogDir(runDir, t);
        purgeLogDir(runDir.resolve("logs"), t);
        purgeRunInfo(runInfoDir, t);
    }

    private static void purgeRunInfo(Path runInfoDir, long t) throws IOException {
        if (runInfoDir.toFile().exists()) {
            // Depth 2 reaches run-* entries in the directory itself and in one level of
            // subfolders.
            try (Stream<Path> walk = Files.walk(runInfoDir, 2)) {
                walk.map(Path::toFile)
                        .filter(p -> p.getName().startsWith("run-"))
                        .filter(p -> p.lastModified() < t)
                        .forEach(PurgeTool::delete);
            }
        }
    }

    private static void purgeLogDir(Path runDir, long t) throws IOException {
        if (runDir.toFile().exists()) {
            // Depth 1 lists only direct children plus the directory itself, so nested folders are
            // left alone; logs is handled by a separate call.
            try (Stream<Path> walk = Files.walk(runDir, 1)) {
                walk.map(Path::toFile)
                        .filter(p -> {
                                    String name = p.toString();
                                    return name.endsWith(".log")
                                            || name.endsWith(".err")
                                            || name.endsWith(".jfr")
                                            || name.endsWith(".tdump");
                                }
                        )
                        .filter(p -> p.lastModified() < t)
                        .forEach(PurgeTool::delete);
            }
        }
    }

    private static void delete(File file) {
        if (file.delete()) {
            log.info("Deleted %s", file);
        } else {
            log.warn("Could not delete %s", file);
        }
    }
}
