/*
 * HTTP endpoints that estimate or build a bug-report zip covering the server, its environment
 * repository, processes, agents and GUI clients, and that serve the finished file. Both POST
 * routes first enforce permissions on the query, then split each process request into one request
 * per agent host, then run the work inside a notification activity. Each target gets a
 * BugReportService chosen by its type. Their promises are gathered in a MultiPromise, and their
 * output is placed under a per-target path prefix, either in a merged contents estimate or in one
 * Zipper writing a file in the server temp dir. The download route streams that file back by name.
 */
package com.dorsavia.psrv.http.br;

import com.dorsavia.agent.br.BugReportContents;
import com.dorsavia.agent.br.BugReportProcess;
import com.dorsavia.agent.br.BugReportService;
import com.dorsavia.agent.br.spi.BugReportContentsImpl;
import com.dorsavia.agent.br.spi.BugReportProcessImpl;
import com.dorsavia.agent.br.spi.BugReportServiceDummy;
import com.dorsavia.agent.br.spi.ZipperConsumer;
import com.dorsavia.agent.utils.U;
import com.dorsavia.fmk2.util.MultiPromise;
import com.dorsavia.fmk2.util.Promise;
import com.dorsavia.fmk2.util.file.Zipper;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.psrv.ProcessServer;
import com.dorsavia.psrv.agent.BusAgentSession;
import com.dorsavia.psrv.agent.GUILauncherSession;
import com.dorsavia.psrv.audit.AuditAction;
import com.dorsavia.psrv.http.AbstractHandler;
import com.dorsavia.psrv.repo.fs.FSEnvironment;
import com.dorsavia.psrv.repo.impl.AbstractEnvironment;
import com.dorsavia.psrv.util.notif.ActivityManager;
import com.dorsavia.units.SizeUnit;
import com.dorsavia.util.ParseUtils;
import com.dorsavia.util.StringUtils;

import flak.HttpException;
import flak.Request;
import flak.annotations.Post;
import flak.annotations.Route;
import flak.jackson.JSON;
import flak.login.FlakUser;
import flak.login.WithAnyPermission;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class BugReportHandler extends AbstractHandler {
    private static final Log log = Logging.get(BugReportHandler.class);

    /**
     * Starts as the inherited environment and can be replaced by setEnv. It supplies the
     * repository content and the environment name used in the zip file name.
     */
    private AbstractEnvironment env = super.env;

    public BugReportHandler(ProcessServer srv) {
        super(srv);
    }

    /**
     * Serves a zip written earlier by genBugReport; the name is the one returned in BugReportInfo.
     */
    @Route("/api/bugReport/*file")
    public InputStream downloadBugReport(String file) throws IOException {
        // Rejecting both the platform separator and '/' keeps the name from reaching into
        // subdirectories of tmpDir.
        if (file.contains(File.separator) || file.contains("/")) {
            throw new IllegalArgumentException("Invalid file: " + file);
        }
        return Files.newInputStream(new File(srv.tmpDir, file).toPath());
    }


    /**
     * Mutates the query. A non-admin asking for full history gets 401, and a non-admin always has
     * password hiding forced on. It runs before splitting, so checkProcessAccess sees the process
     * ids exactly as the client sent them.
     */
    private void checkPermissions(BugReportQuery q) {
        FlakUser user = currentUser();
        boolean isAdmin = user.hasPermission("ADMIN");
        if (q.fullHistory && !isAdmin) {
            throw new HttpException(401, "ADMIN permission required to get full history");
        }
        if (!q.hidePasswords && !isAdmin) {
            log.warn("Force hiding of passwords because user %s not ADMIN", user.getId());
            q.hidePasswords = true;
        }
        for (BugReportProcess p : q.processes) {
            checkProcessAccess(p.getProcessId());
        }
    }

    @Post
    @Route("/api/bugReport/dryRun")
    @JSON
    @WithAnyPermission({"START_STOP", "MONITOR"})
    public BugReportContents dryRun(BugReportQuery q) {
        checkPermissions(q);
        splitProcessesByAgent(q);
        return srv.notif.function("Computing bug report", act -> {
            // Clears the flag that checkPermissions may have forced on, so the estimate runs with
            // hiding off.
            q.hidePasswords = false;
            BugReportContentsImpl contents = new BugReportContentsImpl();
            // With no limit given by the client, the default from U.BugReportPsrv is used.
            if (q.maxUncompressedSize == null) {
                q.maxUncompressedSize = U.BugReportPsrv.MAX_UNCOMPRESSED_SIZE.getDefaultValue();
            }
            try {
                // The size is parsed with 'm' as the unit hint. A parse failure is rethrown with a
                // message that names this field.
                contents.setMaximumUncompressedSize(ParseUtils.parseSize(q.maxUncompressedSize, 'm'));
            } catch (NumberFormatException e) {
                throw new NumberFormatException("Maximum uncompressed size:" + e.getMessage());
            }
            // One step per process request plus one for the repository, matching the step calls in
            // the callbacks below.
            act.setStepCount(q.processes.size() + 1);

            MultiPromise promise = new MultiPromise();
            promise.add(new BugReportServiceEnvRepo(srv, env).dryRun(q).then(c -> {
                // Completion callbacks may run on different threads, so merging and step counting
                // are serialized on the contents object.
                synchronized (contents) {
                    act.step(1);
                    // Repository contents go at the root, with an empty prefix; process contents
                    // go under their own prefix below.
                    contents.merge("", c);
                }
            }));
            for (BugReportProcess req : q.processes) {
                promise.add(getService(q, req).dryRun(req).then(c -> {
                    synchronized (contents) {
                        act.step(1);
                        contents.merge(getPathPrefix(req), c);
                    }
                }));
            }
            promise.onReady().get(1, TimeUnit.MINUTES);
            log.info("Bug report estimated size: %s", SizeUnit.humanize(contents.getEstimatedSize()));
            return contents;
        });
    }

    private void splitProcessesByAgent(BugReportQuery q) {
        // Replaces q.processes with the split list; later steps count and name files from this new
        // list.
        q.processes = q.processes.stream().flatMap(this::splitRunsByAgent).collect(Collectors.toList());
    }

    /**
     * Only "process" requests with run ids are split, by grouping the ids by the host of the agent
     * that ran them. Each host gets a clone of the request holding only its ids. For example, runs
     * 1 and 3 on host A and run 2 on host B give two requests, [1,3] and [2]. Runs without an
     * agent are dropped, so a request whose runs all lack one disappears.
     */
    private Stream<? extends BugReportProcess> splitRunsByAgent(BugReportProcess p) {
        if (p.getProcessType().equalsIgnoreCase("process") && !p.getRunIds().isEmpty()) {
            // LinkedHashMap keeps hosts in the order their first run appears.
            Map<String, BugReportProcessImpl> map = new LinkedHashMap<>();
            for (Integer runId : p.getRunIds()) {
                BusAgentSession agent = srv.getAgentManager().getAgentForRunId(p.getProcessId(), runId);
                if (agent != null) {
                    BugReportProcessImpl rq = map.computeIfAbsent(agent.getHost().getId(), hostId -> {
                        BugReportProcessImpl req = new BugReportProcessImpl(p.asConfig().clone());
                        req.setRunIds(); // Clear run Ids
                        return req;
                    });
                    rq.addRunId(runId);
                }
            }
            return map.values().stream();
        } else {
            return Stream.of(p);
        }
    }

    @Post
    @Route("/api/bugReport")
    @JSON
    @WithAnyPermission({"START_STOP", "MONITOR"})
    public BugReportInfo genBugReport(Request rq, BugReportQuery q) {
        checkPermissions(q);
        splitProcessesByAgent(q);
        return srv.notif.function("Generating bug report", act -> {
            // The audit records the query after permission changes and splitting.
            srv.boot.auditCurrentUser(AuditAction.BUG_REPORT, q);
            act.setStepCount(q.processes.size() + 1);
            // Named from the split list, so a process P split across two hosts appears twice, as
            // "-P+P".
            String fileName = getBugReportFileName(q.processes, q.suffix, q.includeEnv);
            File zipFile = new File(srv.tmpDir, fileName);
            long time = System.currentTimeMillis();
            log.info("Generating bug report in %s for user '%s'", zipFile,
                    srv.web.getCurrentSession(rq).getUser().getId());

            FileOutputStream out = new FileOutputStream(zipFile);
            // Uses a 64 KiB buffer and deflate level 3, a low level that favors speed over ratio.
            Zipper zip = new Zipper(new BufferedOutputStream(out, 65536));
            zip.setLevel(3);

            try {
            MultiPromise promise = new MultiPromise();

            for (BugReportProcess req : q.processes) {
                String prefix = getPathPrefix(req);
                // Each process gets a ZipperConsumer over a Zipper built from the shared zip and
                // its path prefix; the repository below writes to the shared zip directly.
                ZipperConsumer cons = new ZipperConsumer(q, new Zipper(zip, prefix));
                promise.add(getService(q,req).getBugReport(req,cons).then(r -> act.step(1)));
            }
            promise.add(new BugReportServiceEnvRepo(srv, env).getBugReport(q,new ZipperConsumer(q,zip)).then(r -> act.step(1)));

            ActivityManager zipActivity = null;
            // Zipping progress is shown only when the client sent an expected size, which also
            // keeps the division below from using zero.
            if (q.expectedDataSize > 0) {
                zipActivity = srv.notif.start("Zipping bug report");
                zipActivity.setStepCount(100);
            }
            long previousWritten = 0;
            Promise<Object[]> p = promise.onReady();
            // We add a timeout logic to avoid to stay pending forever in case we are stalled.
            while (p.isPending()) {
                // Waits up to 3 s, returning early once every service has finished.
                sleep(p,3000L);
                long written = zip.getBytesWritten();
                if (zipActivity != null) {
                    // The percentage comes from bytes written; for example, 50 MB of an expected
                    // 200 MB gives 25. It can pass 100 if more is written than expected.
                    zipActivity.setCompletedSteps((int)(written * 100 / q.expectedDataSize));
                    zipActivity.progress("%s / %s", SizeUnit.humanize(written), SizeUnit.humanize(q.expectedDataSize));
                }
                log.info("Received %s",SizeUnit.humanize(written));
                // No new bytes in the last interval while work is still pending: arm failOnTimeout
                // with five minutes and wait 30 s more before polling again.
                if (written == previousWritten && p.isPending()) {
                    log.warn("Bug report stalled?");
                    p.failOnTimeout(5, TimeUnit.MINUTES);
                    sleep(p,30_000L);
                }
                previousWritten = written;
            }
            if (zipActivity != null) zipActivity.success();
            // Closing finishes the zip before its size is read for the log below.
            zip.close();
            } catch (Exception e) {
                try {
                    zip.close();
                } catch (Exception ce) {
                    e.addSuppressed(ce);
                }
                zipFile.delete();
                throw e;
            }
            // Elapsed time is in whole seconds through integer division. It logs bytes given to
            // the zipper against the file's length on disk.
            log.info("Bug report generated successfully in %ss. Size: %s (compressed to %s)", (System.currentTimeMillis() - time) / 1000, SizeUnit.humanize(zip.getBytesWritten()), SizeUnit.humanize(zipFile.length()));
            // The URL points at the downloadBugReport route with the bare file name.
            return new BugReportInfo("/api/bugReport/" + zipFile.getName(), zipFile.getName());
        });
    }
    /**
     * Blocks for up to millis or until p settles, whichever comes first. A timeout is swallowed so
     * the caller simply polls again, while other exceptions from get propagate.
     */
    private static void sleep(Promise<?> p, long millis) throws Exception {
        // Use of get(time) to avoid busy waiting:
        try {
            p.get(millis);
        } catch (TimeoutException ignored) {
        }
    }

    private static final int FILENAME_EXTRA_MAX_LENGTH = 20;
    private static final Pattern FILENAME_EXTRA_FILTER = Pattern.compile("[^a-zA-Z0-9]+");

    /**
     * Builds names like bug-report-<env>-<yyyyMMdd-HHmm-ss>-<ids>[-logs][-env][-suffix].zip. For
     * example, ids A and B with logs, includeEnv set and suffix "my test!" end in
     * "-A+B-logs-env-my-test.zip".
     */
    private String getBugReportFileName(List<BugReportProcess> requests,String suffix,boolean includeEnv) {
        String date = new SimpleDateFormat("yyyyMMdd-HHmm-ss").format(new Date());
        List<String> processIds = requests.stream().map(BugReportProcess::getProcessId).collect(Collectors
                .toList());
        String ps;
        if (processIds.isEmpty()) {
            ps = "";
        } else if (processIds.size() < 4) {
            ps = "-" + StringUtils.join("+", processIds);
        } else {
            ps = "-" + processIds.size() + "processes";
        }
        if (requests.stream().anyMatch(r -> r.includeLogs())) {
            ps += "-logs";
        }
        if (includeEnv) {
            ps += "-env";
        }
        if (suffix != null && !suffix.isEmpty()) {
            // Truncation happens before filtering, so the 20-character limit applies to the raw
            // text. A suffix made only of symbols filters down to empty and is left out.
            if (suffix.length() > FILENAME_EXTRA_MAX_LENGTH) {
                suffix = suffix.substring(0, FILENAME_EXTRA_MAX_LENGTH);
            }
            suffix = FILENAME_EXTRA_FILTER.splitAsStream(suffix).filter(s->!s.isEmpty()).collect(Collectors
                    .joining("-"));
            if (!suffix.isEmpty()) ps+= "-" + suffix;
        }

        return String.format("bug-report-%s-%s%s.zip", env.getName(), date, ps);
    }

    /**
     * Chooses the service by exact, case-sensitive type. A client whose GUI session is gone gets a
     * BugReportServiceDummy, so the report goes on without it. Unknown types throw
     * IllegalArgumentException.
     */
    private BugReportService getService(BugReportQuery q, BugReportProcess req) throws Exception
    {
        switch (req.getProcessType()) {
            case "psrv":
                return new BugReportServicePsrv(srv);
            case "process":
                return BugReportServiceAgent.forProcess(q,srv,req);
            case "agent":
                return BugReportServiceAgent.forAgent(q,srv,req);
            case  "client":
                GUILauncherSession agent = srv.getGuiManager().getSessionProcess(req.getProcessId());
                if (agent == null) {
                    log.warn("Could not find GUI session %s",req.getProcessId());
                    return new BugReportServiceDummy();
                }
                return new BugReportServiceClient(agent);
            default:
                throw new IllegalArgumentException(req.getProcessType());
        }
    }

    /**
     * "psrv" and "process" share the process/ folder keyed by id. The trailing '/' nests each
     * target's entries under its folder. The accepted types match those in getService.
     */
    private static String getPathPrefix(BugReportProcess req) {
        switch (req.getProcessType()) {
            case "psrv":
            case "process":
                return "process/" + req.getProcessId() + "/";
            case "agent":
                return "agent/" + req.getProcessId() + "/";
            case "client":
                return "client/" + req.getProcessId() + "/";
            default:
                throw new IllegalArgumentException(req.getProcessType());
        }
    }

    /**
     * Replaces the environment used for repository content and the file name of later reports.
     */
    public void setEnv(FSEnvironment envToDownload) {
        this.env = envToDownload;
    }
}
