/*
 * Collects bug-report data from a GUI launcher session. Dry runs are a JSON query to the client. A
 * full report runs on new threads: an optional thread-dump request whose reply is ignored, then
 * every entry of the client's zip stream goes to the consumer.
 */
package com.dorsavia.psrv.http.br;

import com.dorsavia.agent.br.BugReportContents;
import com.dorsavia.agent.br.BugReportProcess;
import com.dorsavia.agent.br.BugReportResult;
import com.dorsavia.agent.br.BugReportService;
import com.dorsavia.agent.br.FileConsumer;
import com.dorsavia.agent.br.spi.BugReportResultImpl;
import com.dorsavia.fmk2.util.Promise;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.psrv.agent.GUILauncherSession;
import com.dorsavia.psrv.util.FileUtil;

import java.io.InputStream;
import java.util.concurrent.Executor;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class BugReportServiceClient  implements BugReportService {
    private static final Log log = Logging.get(BugReportServiceClient.class);

    private final GUILauncherSession agent;

    public BugReportServiceClient(GUILauncherSession agent) {
        this.agent = agent;
    }

    @Override
    public Promise<BugReportContents> dryRun(BugReportProcess req) {
        return agent.jsonQuery("bugReportDryRun", req, BugReportContents.class);
    }

    @Override
    public Promise<BugReportResult> getBugReport(BugReportProcess req, FileConsumer consumer) {
        // This always uses an independent thread:
        Executor exe = (r) -> new Thread(r,"BugReportServiceClient").start();
        // The zip transfer starts only after the dump promise settles; with no dump requested, an
        // already-resolved promise keeps the chain the same shape.
        return Promise.composeAsync(() -> {
            if (req.generateThreadDump()) {
                return agent.jsonQuery("genThreadDump", null, String.class);
            }
            return Promise.resolvedPromise("");
        }, exe).thenApplyAsync((ignored) -> {
            try (ZipInputStream zin = agent.getBugReport(req)) {
                // A non-closing view lets the consumer close each entry's stream without ending
                // the zip.
                InputStream nc = FileUtil.nonCloseable(zin);
                for (ZipEntry e = zin.getNextEntry(); e != null; e = zin.getNextEntry()) {
                    String name = e.getName();
                    log.debug("extracting " + name + " size=" + e.getSize());
                    consumer.accept(name, nc);
                }
            }
            return new BugReportResultImpl();
        },exe);
    }
}
