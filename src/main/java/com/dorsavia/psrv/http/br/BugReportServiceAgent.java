/*
 * Collects bug-report data from a bus agent, for one process's runs or for the agent itself.
 * forProcess resolves the run and its agent session, falling back to BugReportServiceDummy when
 * the process has no run. getBugReport runs on the agent's executor. It does an optional thread
 * dump, adds the process config and run details for processes, then forwards every entry of the
 * agent's zip stream to the consumer.
 */
package com.dorsavia.psrv.http.br;

import com.dorsavia.agent.br.BugReportContents;
import com.dorsavia.agent.br.BugReportProcess;
import com.dorsavia.agent.br.BugReportResult;
import com.dorsavia.agent.br.BugReportService;
import com.dorsavia.agent.br.FileConsumer;
import com.dorsavia.agent.br.spi.BugReportResultImpl;
import com.dorsavia.agent.br.spi.BugReportServiceDummy;
import com.dorsavia.agent.br.spi.HidePasswordsFilter;
import com.dorsavia.agent.cmd.dto.RunInfo;
import com.dorsavia.fmk2.util.Promise;
import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.util.Configs;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.psrv.ProcessServer;
import com.dorsavia.psrv.agent.BusAgentManager;
import com.dorsavia.psrv.agent.BusAgentSession;
import com.dorsavia.psrv.http.ClasspathUtil;
import com.dorsavia.psrv.repo.Environment;
import com.dorsavia.psrv.util.FileUtil;
import com.dorsavia.psrv.util.Json;
import com.dorsavia.soa.config.ProcessConfig;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.List;
import java.util.Optional;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class BugReportServiceAgent implements BugReportService {
    private static final Log log = Logging.get(BugReportServiceAgent.class);

    /**
     * Only hidePasswords is read, to decide whether the process config is filtered.
     */
    private final BugReportQuery query;
    private final ProcessServer srv;
    private final BusAgentSession agent;

    private BugReportServiceAgent(BugReportQuery query, ProcessServer srv, BusAgentSession agent) {
        this.query = query;
        this.srv = srv;
        this.agent = agent;
    }

    /**
     * Only the first run id chooses the agent; the handler groups run ids by host, so the ids of
     * one request share an agent. A run without an agent session throws instead of giving a dummy
     * service.
     */
    static BugReportService forProcess(BugReportQuery q, ProcessServer srv, BugReportProcess req) throws Exception {
        List<Integer> runIds = req.getRunIds();
        BusAgentManager mgr = srv.getAgentManager();
        String processId = req.getProcessId();
        RunInfo run;
        if (runIds.isEmpty()) {
            // With no run ids given, the first run that getRuns returns is taken.
            List<RunInfo> runs = mgr.getRuns(processId, false);
            run = runs.isEmpty() ? null : runs.get(0);
            if (run != null) {
                // Writing the id back makes includeRunInfo report exactly this run.
                req.setRunIds(run.id);
            }
        }
        else {
            run = mgr.getRun(processId, runIds.get(0), false);
        }
        if (run != null) {
            BusAgentSession agent = mgr.getAgentForRunId(processId,
                    run.id);
            if (agent != null) {
                return new BugReportServiceAgent(q, srv, agent);
            }
            throw new RuntimeException(
                    String.format("Agent %s not available for process %s, run #%d", run.hostId,
                            processId, run.id));
        }
        log.warn("No run found for process %s",processId);
        return new BugReportServiceDummy();
    }

    static BugReportService forAgent(BugReportQuery q, ProcessServer srv, BugReportProcess req) {
        // For "agent" requests the process id is the host id used to find the session.
        return new BugReportServiceAgent(q, srv, srv.getAgentManager().getSessionForHostId(req.getProcessId()));
    }

    @Override
    public Promise<BugReportContents> dryRun(BugReportProcess req) {
        return agent.jsonQuery("bugReportDryRun", req, BugReportContents.class);
    }

    @Override
    public Promise<BugReportResult> getBugReport(BugReportProcess req, FileConsumer consumer) {
        // Returns a promise at once; the collection runs on the agent's executor.
        return Promise.applyAsync(agent.getExecutor(),() -> {
            // A failed thread dump is only logged and the report goes on; the flag tells whether
            // the agent itself is the target.
            if (req.generateThreadDump()) {
                try {
                    agent.dumpThreads(req.getProcessId(), "agent".equalsIgnoreCase(
                            req.getProcessType()));
                } catch(Exception e) {
                    log.error(e, "Error while generating thread dump for processId=%s",
                            req.getProcessId());
                }
            }
            // Config and run details are added only for the exact type "process", before the
            // agent's own files.
            if (req.getProcessType().equals("process")) {
                if (req.includeConfig()) {
                    includeProcessConfigs(req, consumer);
                }
                includeRunInfo(req, consumer);
            }
            try (ZipInputStream zin = agent.getBugReport(req)) {
                // The consumer gets a non-closing view, so closing one entry's stream leaves the
                // zip open for the next entry; the try block closes zin at the end.
                InputStream nc = FileUtil.nonCloseable(zin);
                for (ZipEntry e = zin.getNextEntry(); e != null; e = zin.getNextEntry()) {
                    String name = e.getName();
                    log.debug("extracting " + name + " size=" + e.getSize());
                    consumer.accept(name, nc);
                }
            }
            return new BugReportResultImpl();
        });
    }

    /**
     * Adds processConfig.xml only for ids the environment knows. runDir is taken from the latest
     * run, or "???" when there is none. It waits up to 1000 ms for the config. Any failure is
     * logged and the report goes on without it.
     */
    private void includeProcessConfigs(BugReportProcess req, FileConsumer cons) {
        Environment env = srv.getEnvironment();
        String id = req.getProcessId();
        if (env.hasProcessId(id)) {
            try {
                Optional<RunInfo> r = srv.getAgentManager().getLatestRun(id);
                Config variables = Configs.create("runDir", r.isPresent() ? r.get().runDir : "???");
                ProcessConfig processConfig = srv.getConfigService().getConfig(id,
                    variables).get(1000);
                // With hidePasswords set, the config passes through HidePasswordsFilter before
                // reaching the consumer.
                FileConsumer c = query.hidePasswords ?
                                 new HidePasswordsFilter(cons):cons;
                c.accept("processConfig.xml",processConfig.toXML());
            } catch (Exception e) {
                log.error(e);
            }
        }
    }

    /**
     * For each run id, writes run-<id>.json and a classpath-<id>.csv built from the command line.
     * A positive id looks up that run; zero or less uses the latest run but keeps the given id in
     * the names, so 0 gives run-0.json. Runs not found are skipped.
     */
    private void includeRunInfo(BugReportProcess req, FileConsumer cons) throws Exception {
        List<Integer> runIds = req.getRunIds();
        String id = req.getProcessId();
        for (Integer runId : runIds) {
            Optional<RunInfo> r = runId > 0 ? Optional.ofNullable(srv.getAgentManager().getRun(id, runId, true)) :
                    srv.getAgentManager().getLatestRun(id);
            if (r.isPresent()) {
                cons.accept("run-" + runId + ".json",
                        new ByteArrayInputStream(Json.MAP.writeValueAsBytes(r.get())));
                String csv = ClasspathUtil.cmdLineToCSV(r.get().cmdline);
                if (log.isDebugEnabled()) {
                    log.debug(csv);
                }
                cons.accept("classpath-" + runId + ".csv", csv);
            }
        }
    }
}
