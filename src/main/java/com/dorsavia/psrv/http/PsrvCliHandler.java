/*
 * Generates psrv-cli script archives that describe the changes between two environment states, and
 * serves the resulting zip files. getPsrvCli chooses a from/to pair from the query parameters and
 * may swap them. It then computes an EnvDelta, has EnvCliGenerator write the zip into the server's
 * temp directory, and returns the file name with the script text. The client then downloads the
 * zip through getScript, which registers the file with ExportHandler.deleteLater. Past commits are
 * turned into environments by archiving the commit from git into tmpDir/env-<commit>, unzipping it
 * there and opening the directory as an FSEnvironment.
 */
package com.dorsavia.psrv.http;

import com.dorsavia.fmk2.util.file.Zipper;
import com.dorsavia.io.Files;
import com.dorsavia.launchutils.Utils;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.psrv.ProcessServer;
import com.dorsavia.psrv.repo.Environment;
import com.dorsavia.psrv.repo.fs.FSEnvironment;
import com.dorsavia.psrv.repo.impl.S;
import com.dorsavia.psrv.util.FileUtil;
import com.dorsavia.psrv.util.delta.EnvDelta;
import com.dorsavia.psrv.util.delta.GenOptions;
import com.dorsavia.psrv.util.delta.cli.EnvCliGenerator;
import com.dorsavia.psrv.util.vcs.GitUtil;
import com.dorsavia.util.DateFormats;

import flak.Query;
import flak.annotations.Post;
import flak.annotations.Route;
import flak.jackson.JSON;
import flak.login.WithPermission;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.revwalk.RevCommit;
import org.jetbrains.annotations.NotNull;

public class PsrvCliHandler extends AbstractHandler {
    private static final Log log = Logging.get(PsrvCliHandler.class);

    public PsrvCliHandler(ProcessServer srv) {
        super(srv);
    }

    /**
     * Holds the result sent to the client: the zip's name in the temp directory and the generated
     * script text.
     */
    public static class CliScript {
        public final String fileName;
        public final String script;

        CliScript(String fileName, String script) {
            this.fileName = fileName;
            this.script = script;
        }
    }

    /**
     * The fields are mutable so the invert option can swap the two sides.
     */
    private static class EnvsToDiff {
        EnvCommit from, to;

        public EnvsToDiff(EnvCommit from, EnvCommit to) {
            this.from = from;
            this.to = to;
        }
    }

    @Route("/api/psrv-cli")
    @Post
    @JSON
    @WithPermission("CONFIGURE")
    public CliScript getPsrvCli(Query q) {
        String msg = "Generating psrv-cli script";
        // Runs as a notified function, so progress messages reach the user through act while the
        // script is built.
        return srv.notif.function(msg, act -> {
            act.progress("Checking out commits...");
            EnvsToDiff envs = getEnvsToDiff(q);
            // With invert=true, the delta runs from the newer state back to the older one.
            if (q.getBool("invert", false)) {
                EnvCommit e = envs.from;
                envs.from = envs.to;
                envs.to = e;
            }
            String fileName = genFileName(envs.from, envs.to);
            log.info("Generating PCS " + fileName);
            File tmp = new File(srv.tmpDir, fileName);
            Files.createEnclosingDir(tmp);
            Zipper zip = new Zipper(new BufferedOutputStream(new FileOutputStream(tmp)));
            // The POSTed generator options are read against the CLI generator schema and shared by
            // the delta and the generator.
            GenOptions options = new GenOptions(readPostConfig(S.CliGenerator._SCHEMA , false));
            EnvDelta delta = new EnvDelta(repo, envs.from.env, envs.to.env, options, act);
            EnvCliGenerator gen = new EnvCliGenerator(delta, options, zip);
            String script = gen.generate();
            return new CliScript(tmp.getName(), script);
        });
    }

    @NotNull
    private static String genFileName(EnvCommit from, EnvCommit to) {
        String customerId = to.env.getInfo().getCustomerId();
        String env = to.env.getName();
        // Example: with no customer id, an environment named prod and the empty environment as the
        // source, the name is "prod-create.zip"; with a real source commit it becomes
        // "prod-diff-since-" plus the commit date.
        String date = from.env.getDir().getName().contains("empty") ? null : getCommitDate(from.commit);
        StringBuilder b = new StringBuilder();
        if (customerId != null) {
            b.append(customerId).append('-');
        }
        b.append(env).append('-');
        if (date != null) {
            b.append("diff-since-").append(date);
        } else {
            b.append("create");
        }
        return b.append(".zip").toString();
    }

    private static String getCommitDate(RevCommit commit) {
        if (commit != null) {
            // The commit time is in seconds; the 1000L factor keeps the multiplication in long
            // arithmetic when converting to milliseconds.
            Date date = new Date(commit.getCommitTime() * 1000L);
            return DateFormats.YYYYMMDDHHMMSS.format(date);
        }
        return null;
    }

    private EnvsToDiff getEnvsToDiff(Query q) throws Exception {
        // Precedence is envName, then commit2, then commit, and finally the empty environment
        // compared with the current one.
        String commit = q.get("commit");
        String commit2 = q.get("commit2");
        String envName = q.get("envName");
        if (envName != null) {
            // With envName, the current environment is compared with another environment managed
            // by the server.
            return new EnvsToDiff(new EnvCommit(env), new EnvCommit(srv.envManager.getEnv(envName)));
        } else if (commit2 != null) {
            // With two commits, both are checked out into temp directories and compared with each
            // other.
            return new EnvsToDiff(getEnvBefore(commit), getEnvBefore(commit2));
        } else if (commit != null) {
            return new EnvsToDiff(getEnvBefore(commit), new EnvCommit(env));
        } else {
            // With no parameters, the delta runs from an empty environment, which yields a full
            // creation script.
            return new EnvsToDiff(new EnvCommit(getEmptyEnv()), new EnvCommit(env));
        }
    }

    private Environment getEmptyEnv() {
        File emptyEnv = new File(srv.tmpDir, "emptyEnv");
        return new FSEnvironment(srv.opt, srv, repo, emptyEnv, true, false, false);
    }

    @Route("/api/psrv-cli/getFile/:fileName")
    public InputStream getScript(String fileName) throws FileNotFoundException {
        // Names containing "..", "/" or "\" are rejected, so the file read is always directly
        // inside tmpDir.
        if (fileName.matches(".*(\\.\\.|/|\\\\).*")) {
            throw new IllegalStateException(); // Sanity check
        }
        File tmp = new File(srv.tmpDir, fileName);
        setFileNameHeader(fileName);
        ExportHandler.deleteLater(srv.getContext(), tmp);
        return new BufferedInputStream(new FileInputStream(tmp));
    }

    public static class EnvCommit {
        /**
         * Left null when the environment does not come from a git commit.
         */
        public RevCommit commit;
        public Environment env;

        public EnvCommit(Environment env) {
            this.env = env;
        }
    }

    public EnvCommit getEnvBefore(String commit) throws Exception {
        if (commit == null) {
            File emptyEnv = new File(srv.tmpDir, "emptyEnv");
            return new EnvCommit(new FSEnvironment(srv.opt, srv, repo, emptyEnv, true, false, false));
        }

        File dir = new File(srv.tmpDir, "env-" + commit);
        // The check rejects commit strings that climb out of tmpDir. Example: "a/../../b" gives
        // tmpDir/env-a/../../b, which normalizes to the parent of tmpDir plus "b" and fails
        // startsWith.
        Path base = new File(srv.tmpDir, "env-").getAbsoluteFile().getParentFile().toPath().normalize();
        if (!dir.getAbsoluteFile().toPath().normalize().startsWith(base)) {
            throw new IllegalArgumentException("Invalid commit: " + commit);
        }
        RevCommit revCommit = cloneCommit(env.gt().git(), dir, commit);
        EnvCommit res = new EnvCommit(new FSEnvironment(srv.opt, srv, repo, dir, true, false, false));
        res.commit = revCommit;
        return res;
    }

    private RevCommit cloneCommit(Git git, File dir, String commit) throws Exception {
        // The archive is written inside the very directory it is later unpacked into.
        File zip = dir.toPath().resolve("archive.zip").toFile();
        com.dorsavia.io.Files.createEnclosingDir(zip);
        RevCommit revCommit;
        try (FileOutputStream out = new FileOutputStream(zip)) {
            Zipper zipper = new Zipper(out);
            // resolve returns null when the string names no revision in the repository.
            ObjectId objectId = git.getRepository().resolve(commit);
            if (objectId == null) {
                throw new IllegalArgumentException("Invalid commit: " + commit);
            }
            // A log starting at the object with a maximum count of 1 yields just that commit.
            revCommit = git.log().add(objectId).setMaxCount(1).call().iterator().next();
            GitUtil.addArchiveToZipper(git, zipper, "", objectId);
            // The zipper is closed before unzipping so the archive is complete on disk.
            zipper.close();
        }
        unzip(zip, dir.toPath());
        return revCommit;
    }

    private void unzip(File zip, Path dest) throws IOException {
        // A 16 KiB buffer is reused for every entry.
        byte[] buf = new byte[16 << 10];
        try (ZipInputStream zin = new ZipInputStream(new FileInputStream(zip))) {
            // Entry data is read through a non-closeable view of zin, so the zip stream stays open
            // for the following entries.
            InputStream nc = FileUtil.nonCloseable(zin);
            ZipEntry e;
            while ((e = zin.getNextEntry()) != null) {
                if (!e.isDirectory()) {
                    // The target path is built by appending the entry name to dest as strings,
                    // with "/" turned into the platform separator.
                    File file = new File(dest + e.getName().replace("/", File.separator));
                    // Parent directories are created for each file, since directory entries are
                    // skipped.
                    FileUtil.mkdirs(file.getParentFile());
                    Utils.pipe(nc, new FileOutputStream(file), true, buf);
                }
            }
        }
    }
}
