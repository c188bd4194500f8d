/*
 * Collects process server log files, and heap dumps when requested, for a set of run ids and
 * passes them to a FileConsumer. When the request names no run ids, the current run id from boot
 * is used. dryRun calls getBugReport with a DryRunConsumer and returns that consumer's contents as
 * an already resolved promise.
 */
package com.dorsavia.psrv.http.br;

import com.dorsavia.agent.br.BugReportContents;
import com.dorsavia.agent.br.BugReportProcess;
import com.dorsavia.agent.br.BugReportResult;
import com.dorsavia.agent.br.BugReportService;
import com.dorsavia.agent.br.FileConsumer;
import com.dorsavia.agent.br.spi.BugReportResultImpl;
import com.dorsavia.agent.br.spi.DryRunConsumer;
import com.dorsavia.fmk2.util.Promise;
import com.dorsavia.psrv.ProcessServer;

import java.io.File;
import java.util.Collections;
import java.util.List;

/**
 * PSRV side bug report service, that contains logs and heap dumps.
 */
public class BugReportServicePsrv implements BugReportService {

    private final ProcessServer srv;

    public BugReportServicePsrv(ProcessServer srv) {
        this.srv = srv;
    }

    @Override
    public Promise<BugReportContents> dryRun(BugReportProcess req) {
        DryRunConsumer cons = new DryRunConsumer();
        getBugReport(req, cons);
        return Promise.resolvedPromise(cons.getContents());
    }

    @Override
    public Promise<BugReportResult> getBugReport(BugReportProcess req, final FileConsumer consumer) {
        return Promise.of(() -> {
            // An empty list falls back to a one-element list holding the current run id, so logs
            // are always gathered for at least one run.
            List<Integer> runIds = req.getRunIds().isEmpty() ?
                    Collections.singletonList(srv.boot.getRunId()) : req.getRunIds();
            includeLogs(consumer, runIds);
            includeHeapDumps(req, consumer, runIds);
            return new BugReportResultImpl();
        });
    }

    /**
     * Looks in <home>/hprof/<runId> for each run and adds only files ending in ".hprof", each
     * under "hprof/<name>". A missing directory, or a null listing, adds nothing for that run.
     */
    private void includeHeapDumps(BugReportProcess req, FileConsumer zip, List<Integer> runIds) throws Exception {
        if (req.includeHeapDumps()) {
            for (Integer runId : runIds) {
                File dir = srv.opt.getHome().toPath().resolve("hprof").resolve(String.valueOf(runId)).toFile();
                if (dir.exists()) {
                    File[] files = dir.listFiles();
                    if (files != null) {
                        for (File file : files) {
                            if (file.getName().endsWith(".hprof")) {
                                zip.accept("hprof/" + file.getName(), file);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * For each run, adds the files the log manager resolves for ".log", ".err" and ".out", then
     * the "reboot-" prefixed ".log" files. Each entry is named by the bare file name, at the root
     * of the bundle.
     */
    private void includeLogs(FileConsumer consumer, List<Integer> runIds) throws Exception {
        for (Integer runId : runIds) {
            String[] extensions = new String[]{".log", ".err", ".out"};
            for (String ext : extensions) {
                for (File file : srv.getLogManager().resolveFiles(runId, ext)) {
                    consumer.accept(file.getName(), file);
                }
            }
            for (File file : srv.getLogManager().resolveFiles("reboot-", runId, ".log")) {
                consumer.accept(file.getName(), file);
            }
        }
    }
}
