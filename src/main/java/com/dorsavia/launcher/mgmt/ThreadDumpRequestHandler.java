/*
 * Serves thread dump requests by asking the process's RemoteProcessMonitor to dump threads,
 * passing open as the callback that supplies the output stream. Each dump is written to processDir
 * as "jstack-<runId>-<timestamp>.tdump", the name prefix that GetBugReportGUI collects for a run.
 */
package com.dorsavia.launcher.mgmt;

import com.dorsavia.fmk2.util.Promise;
import com.dorsavia.fmk2.util.ThrowingConsumer;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

public class ThreadDumpRequestHandler {
    private final GUIRemoteManagement parent;

    public ThreadDumpRequestHandler(GUIRemoteManagement parent) {
        this.parent = parent;
    }

    public Promise<String> dumpThreads(Map<?, ?> ignored) {
        // The request map is unused; Promise.of wraps the monitor lookup and the dump.
        return Promise.of(() -> parent.getRemote().dumpThreads(this::open));
    }

    private void open(ThrowingConsumer<OutputStream> out) throws Exception {
        // Timestamp has date, hour-minute and seconds, e.g. "yyyyMMdd-HHmm-ss" filled in.
        String date = new SimpleDateFormat("yyyyMMdd-HHmm-ss").format(new Date());
        Path path = parent.processDir.resolve("jstack-" + parent.runId + "-" + date + ".tdump");
        // The stream is closed when the callback returns or throws.
        try (FileOutputStream stream = new FileOutputStream(path.toFile())) {
            out.accept(stream);
        }
    }

}
