/*
 * Builds a diagnostic bundle for one environment by passing named entries to a FileConsumer on a
 * thread started for each request. getBugReport takes the current instant once as the incident
 * time and hands it to both Git snapshot calls, so the env and repo snapshots and their history
 * logs are resolved against the same moment. Query flags switch the optional parts on or off. Most
 * steps catch and log their own exceptions so that one failing part does not stop the rest, but
 * the service pack step is not guarded here. dryRun runs the same path with a DryRunConsumer and
 * returns what that consumer recorded.
 */
package com.dorsavia.psrv.http.br;

import com.fasterxml.jackson.databind.ObjectWriter;
import com.dorsavia.agent.br.BugReportContents;
import com.dorsavia.agent.br.BugReportResult;
import com.dorsavia.agent.br.FileConsumer;
import com.dorsavia.agent.br.spi.BugReportResultImpl;
import com.dorsavia.agent.br.spi.DryRunConsumer;
import com.dorsavia.agent.br.spi.ExcludeFilter;
import com.dorsavia.agent.br.spi.HidePasswordsFilter;
import com.dorsavia.fmk2.util.Promise;
import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.util.Configs;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.psrv.ProcessServer;
import com.dorsavia.psrv.agent.handler.MonitorData;
import com.dorsavia.psrv.audit.FSAuditManager;
import com.dorsavia.psrv.repo.Environment;
import com.dorsavia.psrv.repo.ServicePackInfo;
import com.dorsavia.psrv.repo.fs.FSRepository;
import com.dorsavia.psrv.util.Json;
import com.dorsavia.psrv.util.vcs.GitUtil;
import com.dorsavia.psrv.util.vcs.HasGit;
import com.dorsavia.soa.User;
import com.dorsavia.soa.auth.user.Group;
import com.dorsavia.soa.auth.user.UserAuthService;
import com.dorsavia.util.DateFormats;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.NullProgressMonitor;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.transport.BundleWriter;

/**
 * Bug report per environment (so it contains env and repo Git repositories)
 * on environment side
 */
class BugReportServiceEnvRepo {

    private static final Log log = Logging.get(BugReportServiceEnvRepo.class);
    private final ProcessServer srv;
    private final FSRepository repo;
    private final Environment env;

    BugReportServiceEnvRepo(ProcessServer srv, Environment env) {
        this.repo = srv.getRepository();
        this.env = env;
        this.srv = srv;
    }

    /**
     * Waits for the whole report to finish, then drops its result and returns the contents the dry
     * consumer collected.
     */
    Promise<BugReportContents> dryRun(BugReportQuery req) {
        DryRunConsumer dry = new DryRunConsumer();
        return getBugReport(req, dry).thenApply(ignored -> dry.getContents());
    }

    Promise<BugReportResult> getBugReport(BugReportQuery q, final FileConsumer zip) {
        // The executor starts a new thread named after this class for each call, so the caller
        // gets the promise back without waiting for the archive work.
        return Promise.applyAsync(task -> new Thread(task, getClass().getSimpleName()).start(), () -> {
            // One instant is shared by both snapshots and by both 24-hour history windows, so env
            // and repo are shown at the same point in time.
            Instant incidentTime = Instant.now();
            addMetaData(zip);
            // Drops any entry whose path ends with "/keys.xml"; the filter wraps only the env
            // snapshot, so repo entries are not checked.
            ExcludeFilter noKeys = new ExcludeFilter(zip, path -> !path.endsWith("/keys.xml"));
            // When hidePasswords is set, the password filter wraps the key filter, so env entries
            // pass through both. The history log is written even when includeEnv is false, because
            // that flag only controls the tree archive.
            addGitSnapshot(env.gt(), incidentTime, "env", q.hidePasswords ? new HidePasswordsFilter(noKeys) : noKeys, q.includeEnv);
            // With fullHistory on, the repo tree archive is left out, and the full repo bundle
            // below takes its place when includeRepo is set. The repo history log is written in
            // every case.
            addGitSnapshot(repo.gt(), incidentTime, "repo", zip, q.includeRepo && !q.fullHistory);
            // The env bundle depends only on fullHistory and does not check includeEnv.
            if (q.fullHistory) {
                includeEnvHistory(zip);
            }
            if (q.fullHistory && q.includeRepo) {
                includeRepoHistory(zip);
            }
            if (q.exportSoaUsers) {
                includeSoaUsers(zip);
            }
            includeServicePackHistory(zip);
            includeMonitoringSnapshot(zip);
            if (q.includeAudit) {
                // An audit failure, including a failed cast of the audit manager, is logged here
                // so the remaining sections still run.
                try {
                    includeAudit(zip);
                } catch (Exception e) {
                    log.error(e);
                }
            }
            if (q.includeExtDeps) {
                includeExtDeps(zip);
            }
            return new BugReportResultImpl();
        });
    }

    /**
     * Covers today and the six days before it. For example, i = 2 subtracts 2 × 86,400,000 ms from
     * now and formats that date as the audit file key. Days with no file are skipped, and each
     * file found is stored under "audit/" with its own name.
     */
    private void includeAudit(FileConsumer zip) throws Exception {
        FSAuditManager audit = (FSAuditManager) srv.boot.getAuditManager();
        int days = 7;
        for (int i = 0; i < days; i++) {
            Date date = new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(i));
            String dateStr = DateFormats.YYYY_MM_DD.format(date);
            File file = audit.getAuditFile(dateStr);
            if (file.exists()) {
                zip.accept("audit/" + file.getName(), file);
            }
        }
    }

    private void addMetaData(FileConsumer zip) {
        try {
            // The server version object is written as pretty-printed JSON; a serialization or
            // write failure is only logged.
            zip.accept("psrv-info.json", Json.MAP.writerWithDefaultPrettyPrinter().writeValueAsString(srv.getVersion()));
        } catch (Exception e) {
            log.error(e);
        }
    }

    private void includeSoaUsers(FileConsumer zip) {
        UserAuthService svc;
        try {
            // Waits at most 5 seconds for the service. On any failure the method logs a warning
            // and returns, and the stack trace is logged only at debug level.
            svc = srv.getContext().queryService(UserAuthService.class).get(5, TimeUnit.SECONDS);
        } catch (Exception e) {
            log.warn("Couldn't get access to UserAuthService. BROKER not running?");
            if (log.isDebugEnabled()) {
                log.debug(e);
            }
            return;
        }
        try {
            // Both fetches, each allowed up to 30 seconds, finish before anything is written, so a
            // failed fetch leaves out both users.json and groups.json.
            Collection<User> users = svc.getUsers().get(30, TimeUnit.SECONDS);
            Collection<Group> groups = svc.getGroups().get(30, TimeUnit.SECONDS);
            ObjectWriter pp = Json.MAP.writerWithDefaultPrettyPrinter();
            zip.accept("soa/users.json", pp.writeValueAsString(users));
            zip.accept("soa/groups.json", pp.writeValueAsString(groups));
        } catch (Exception e) {
            log.error(e);
        }
    }

    private void includeMonitoringSnapshot(FileConsumer zip) {
        try {
            Map<String, MonitorData> data = srv.getEventServer().getMonitorData();
            zip.accept("monitor.json", Json.MAP.writerWithDefaultPrettyPrinter().writeValueAsString(data));
        } catch (Exception e) {
            log.error(e);
        }
    }

    /**
     * Resolves the commit that GitUtil finds for the incident instant. Without one, both the
     * archive and the history log are skipped. Otherwise it writes the tree under
     * "snapshot/<name>" when addSnapshot is true, then writes "history-<name>.log". An archive
     * failure is logged and the history log is still attempted.
     */
    private void addGitSnapshot(HasGit fs, Instant instant, String name, FileConsumer zip, boolean addSnapshot) {
        Git git = fs.git();
        RevCommit usedCommit = GitUtil.getCommitByDate(git, instant);
        if (usedCommit == null) {
            log.warn(name + " snapshot asked before initial commit: " + instant);
            return;
        }
        if (addSnapshot) {
            try {
                GitUtil.addArchiveToZipper(git, zip, "snapshot/" + name, usedCommit.getTree());
            } catch (Exception e) {
                log.error(e);
            }
        }

        try {
            // With 10, the heading reads "10 commits before the incident".
            int maxCount = 10;
            StringBuilder sb = new StringBuilder();
            h1(sb, maxCount + " commits before the incident");
            formatCommits(sb, GitUtil.getCommitHistory(git, usedCommit, maxCount));

            h1(sb, "24-hour commits before the incident");
            Instant dayBefore = instant.minus(Duration.ofDays(1));
            // The second section lists the commits between the one resolved for 24 hours earlier
            // and the incident commit.
            RevCommit from = GitUtil.getCommitByDate(git, dayBefore);
            formatCommits(sb, GitUtil.getCommitHistoryRange(git, from, usedCommit));

            zip.accept("history-" + name + ".log", sb.toString());
        } catch (Exception e) {
            log.error(e);
        }
    }

    /**
     * The bundle is written straight into the stream that the consumer opens for the entry, with
     * no progress reporting.
     */
    private void addBundle(HasGit fs, String entry, FileConsumer zipper) throws IOException {
        BundleWriter bw = GitUtil.getBundleWriter(fs.git());
        zipper.addToStream(entry, out -> bw.writeBundle(NullProgressMonitor.INSTANCE, out));
    }

    /**
     * Underlines the title with one '=' per character, for example "abc" becomes "abc\n===\n".
     */
    private void h1(StringBuilder sb, String title) {
        sb.append(title).append('\n');
        for (int i = 0; i < title.length(); i++) {
            sb.append('=');
        }
        sb.append('\n');
    }

    /**
     * Joins the commit lines with newlines, or prints a placeholder when the list is empty. A
     * blank line always follows, to separate sections.
     */
    private void formatCommits(StringBuilder sb, List<String> commits) {
        if (commits.isEmpty()) {
            sb.append("No commit found\n");
        } else {
            sb.append(String.join("\n", commits));
        }
        sb.append("\n\n");
    }

    private void includeRepoHistory(FileConsumer zip) {
        try {
            addBundle(repo.gt(), "history/repo.bundle", zip);
        } catch (Exception e) {
            log.error(e);
        }
    }

    private void includeEnvHistory(FileConsumer zip) {
        try {
            addBundle(env.gt(), "history/env.bundle", zip);
        } catch (Exception e) {
            log.error(e);
        }
    }

    /**
     * Each installed pack becomes a "pack" node under a "servicePacks" root. The file is written
     * even when no packs are installed.
     */
    private void includeServicePackHistory(FileConsumer zip) throws Exception {
        Config packs = Configs.create();
        for (ServicePackInfo info : repo.getInstalledServicePacks()) {
            packs.addNode("pack", info.asConfig());
        }
        zip.accept("servicePackInfo.xml", packs.toXML("servicePacks"));
    }

    /**
     * Walks the jars directory recursively and stores each regular file under "extJars/" plus its
     * relative path, for example root/a/b.jar becomes "extJars/a/b.jar". A failure on one file is
     * logged as a warning and the walk continues. A missing directory logs a warning and adds
     * nothing.
     */
    private void includeExtDeps(FileConsumer zip) {
        Path root = env.getExtensionManager().getJarsDir();
        if (!Files.isDirectory(root)) {
            log.warn("directory does not exist: " + root);
            return;
        }

        try (Stream<Path> ps = Files.walk(root)) {
            ps.filter(Files::isRegularFile).forEach(p -> {
                try {
                    Path rel = root.relativize(p);
                    zip.accept("extJars/" + rel, p.toFile());
                } catch (Exception ex) {
                    log.warn("Error while adding " + p, ex);
                }
            });
        } catch (IOException e) {
            log.error("Error while walking " + root);
        }
    }
}
