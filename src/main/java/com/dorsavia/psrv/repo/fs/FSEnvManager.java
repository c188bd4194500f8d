/*
 * Manages environments as uppercase-named subdirectories of one folder, and builds a fresh
 * FSEnvironment handle from disk on every lookup. Incoming names go through checkName, which
 * upper-cases, trims and turns underscores into dashes before matching ENV_NAME_PATTERN.
 * getEnvNames lists only existing folders that already match that pattern. Changes raise insert,
 * update or delete events for EnvInfo, and a listener asking for the full list gets newly built
 * FSEnvInfo objects. When createGits is set, new environments get a commit hook, and creation,
 * copy and import are committed. importFrom rebuilds an environment from a bug-report zip, writing
 * its snapshot/env/ and soa/ entries into the environment folder.
 */
package com.dorsavia.psrv.repo.fs;

import com.dorsavia.fmk2.util.ExceptUtils;
import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.evt.FireListEvents;
import com.dorsavia.fmk2.util.evt.FireListEventsImpl;
import com.dorsavia.io.Files;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.psrv.CSOptions;
import com.dorsavia.psrv.ProcessServer;
import com.dorsavia.psrv.api.ImportBugReport;
import com.dorsavia.psrv.repo.EnvInfo;
import com.dorsavia.psrv.repo.EnvManager;
import com.dorsavia.psrv.repo.Environment;
import com.dorsavia.psrv.repo.Repository;
import com.dorsavia.psrv.util.FileUtil;
import com.dorsavia.psrv.util.vcs.CliVersionHook;
import com.dorsavia.psrv.util.vcs.FlakCommitHook;
import com.dorsavia.psrv.util.vcs.GitTool;
import com.dorsavia.psrv.util.vcs.MultiCommitHook;

import flak.App;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * <li>there is an environment dir for each environment, ie.: env/DEV, env/PROD</li>
 * <li>all collections of environment are located in the environment dir,
 *  ie. env/DEV/hosts, env/DEV/processes, env/DEV/instances</li>
 *
 */
public class FSEnvManager implements EnvManager {
    private static final Log log = Logging.get(FSEnvManager.class);
    /**
     * Zip entries under this prefix hold environment files. The prefix is cut off to give a path
     * relative to the environment directory.
     */
    private static final String PREFIX = "snapshot/env/";
    /**
     * An uppercase letter followed by at least one uppercase letter, digit, dash or dot. "DEV" and
     * "FOO-UAT2" match, while "D" and "dev" do not.
     */
    public static final String ENV_NAME_PATTERN = "[A-Z][A-Z0-9\\-.]+";

    private final FS fs;
    private final File dir;
    private final CSOptions opt;
    private final ProcessServer srv;
    private final Repository repo;
    private final boolean createGits;

    /**
     * Supplies the full list when a listener asks for EnvInfo. Any other requested type throws,
     * with the type name as the message.
     */
    private final FireListEventsImpl events = new FireListEventsImpl(this, type -> {
        if (type == EnvInfo.class)
            return getEnvInfo();
        else
            throw new RuntimeException(type.getName());
    });

    public FSEnvManager(FS fs, File dir, CSOptions opt, ProcessServer srv, Repository repo, boolean createGits) {
        this.fs = fs;
        this.dir = dir;
        this.opt = opt;
        this.srv = srv;
        this.repo = repo;
        this.createGits = createGits;
    }

    @Override
    public FireListEvents events() {
        return events;
    }

    @Override
    public List<String> getEnvNames() {
        File[] files = dir.listFiles();
        if (files == null)
            return Collections.emptyList();
        else
            return Stream.of(files)
                    .filter(File::isDirectory)
                    .map(File::getName)
                    .filter(name -> name.matches(ENV_NAME_PATTERN))
                    .collect(Collectors.toList());
    }

    @Override
    public String getActiveEnv() {
        // Without an attached server no environment counts as active, even though the options name
        // one.
        return srv == null ? null : opt.getEnvironment();
    }

    @Override
    public FSEnvironment createEnv(String name, boolean commit) {
        name = checkName(name);
        File envDir = openEnvDir(name);
        if (envDir.exists())
            throw new IllegalStateException("Environment already exists");
        // fill the directory context
        FSEnvironment env = new FSEnvironment(opt, srv, repo, envDir, true, createGits, commit);
        addGitHook(env);
        // The insert event fires before the initial commit, so listeners can see the environment
        // before it is committed.
        fireInsert(EnvInfo.class, env.getInfo());
        if (createGits && commit) {
            // The commit action is a no-op because the files are already on disk; the commit only
            // records them.
            env.gt().commit(() -> {}, "Created env %s", name);
        }
        return env;
    }


    private void addGitHook(FSEnvironment env) {
        // srv is used before the null check on the git tool, so a server must be present even when
        // the environment has no git.
        App app = srv.getApp();
        GitTool gt = env.gt();
        // The commit hooks are set only when the environment has a git tool. The Flak and CLI
        // hooks both run through one MultiCommitHook.
        if (gt != null)
            gt.setCommitHook(new MultiCommitHook(
                    new FlakCommitHook(app, srv.web.getSessionManager()),
                    new CliVersionHook(app)));

    }

    @Override
    public Environment copyEnv(String name, Environment source, boolean overwrite, boolean commit) throws Exception {
        name = checkName(name);
        File envDir = openEnvDir(name);
        // On overwrite, everything except .git is removed, and then the source tree is copied
        // without its .git. The target keeps its own git history.
        if (envDir.exists()) {
            if (!overwrite)
                throw new IllegalStateException("Environment already exists");
            // delete old files except .git
            FileUtil.deleteRecursively(envDir,".git", false);
        }
        // set preset env's content (without .git)
        FileUtil.copyTree(source.getDir(), envDir,".git");
        // tweak info file
        FSEnvironment env = getEnv(name);
        EnvInfo info = env.getInfo();
        info.setCreationTime(System.currentTimeMillis());
        info.setOrigin("Copied from " + source.getName());
        info.setOrigName(source.getName());

        // The commit needs both createGits and commit. The insert event fires in every case, even
        // when an existing environment was overwritten.
        if (createGits && commit) {
            env.gt().commit(() -> {}, "Created env %s from a copy of %s", name, source.getName());
        }
        fireInsert(EnvInfo.class, info);
        return env;
    }


    @Override
    public void deleteEnv(String name) throws Exception {
        // The name is not passed through checkName here, so the caller must give the stored folder
        // name. Info is read before deletion so the delete event can carry it.
        FSEnvironment env = getEnv(name);
        EnvInfo info = env.getInfo();
        Files.deleteRecursively(env.getDir());
        fireDelete(EnvInfo.class, info);
    }

    @Override public FSEnvironment getEnv(String name) {
        try{
            // Builds a new handle on each call, with the create flag false. Any exception from
            // construction is wrapped as a runtime exception.
            return new FSEnvironment(opt, srv, repo, openEnvDir(name), false, createGits, false);
        } catch (Exception e) {
            throw ExceptUtils.asRuntime(e);
        }
    }

    @Override
    public Environment updateEnv(String name, Environment source, boolean copyGit) {
        FSEnvironment env = getEnv(name);
        try {
            // With copyGit the whole directory, .git included, is replaced by the source.
            // Otherwise the local .git is kept and everything else is replaced. No event is fired
            // here.
            if (copyGit) {
                Files.deleteRecursively(env.getDir());
                Files.copyTree(source.getDir(), env.getDir(), null);
            } else {
                FileUtil.deleteRecursively(env.getDir(),".git", false);
                FileUtil.copyTree(source.getDir(), env.getDir(), ".git");
            }
            return env;
        } catch (IOException e) {
            throw ExceptUtils.asRuntime(e);
        }
    }

    @Override
    public void updateEnvInfo(String name, Config cfg) {
        FSEnvironment env = getEnv(name);
        EnvInfo info = env.getInfo();
        // update the file
        env.gt().commitDir(info.getFile(), () -> {
            info.update(cfg);
        }, "Update env info");
        fireUpdate(EnvInfo.class, info);
    }

    @Override
    public boolean hasEnv(String name) {
        // The name is normalised, so "foo_uat" checks the folder FOO-UAT.
        name = checkName(name);
        return openEnvDir(name).exists();
    }

    private File openEnvDir(String name) {
        return new File(dir, name);
    }

    private String checkName(String name) {
        if (name == null)
            throw new IllegalArgumentException("Environment name not provided");
        // " foo_uat2 " becomes " FOO_UAT2 ", then "FOO_UAT2", then "FOO-UAT2", which matches the
        // pattern.
        name = name.toUpperCase().trim().replace("_", "-");
        if (!name.matches(ENV_NAME_PATTERN))
            throw new IllegalArgumentException("Invalid environment name: '" + name + "'. " +
                    "Use only alphanumeric characters, dots and dashes, e.g. 'FOO-UAT2'");
        return name;
    }

    @Override
    public Map<String, EnvInfo> getMap() {
        HashMap<String,EnvInfo> res = new HashMap<>();
        for(String name : getEnvNames()) {
            // Constructing each FSEnvInfo writes env.xml into any environment folder that lacks
            // one.
            res.put(name, new FSEnvInfo(fs, dir.toPath().resolve(name).toFile()));
        }
        return res;
    }

    @Override
    public GitTool gt() {
        // All environments share the repository's git tool here.
        return repo.gt();
    }

    @Override
    public File getDir() {
        return dir;
    }

    private List<EnvInfo> getEnvInfo() {
        return getEnvNames()
                .stream()
                .map(n -> dir.toPath()
                        .resolve(n)
                        .toFile())
                .map(file -> new FSEnvInfo(fs, file))
                .collect(Collectors.toList());
    }

    /** Create an environment by extracting from a zip file */
    public void importFrom(ZipInputStream zip, ImportBugReport req) {
        // The name is checked before the task is handed to srv.notif, so an invalid name fails in
        // the caller.
        String checkedName = checkName(req.name);
        srv.notif.run("Importing environment from bug report", () -> {
            // prepare the environment
            boolean envExisted = false;
            // An existing environment is accepted only with overwrite. The flag later chooses an
            // update event over an insert.
            if (hasEnv(checkedName)) {
                if (req.overwrite)
                    envExisted = true;
                else
                    throw new IllegalArgumentException("Environment " + checkedName + " already exists. Choose another name or delete it first");
            }
            // the environment dir is only opened once a matching entry is found
            File envDir = null;
            // Makes the clearing happen once, at the first snapshot entry. A zip with only soa/
            // entries never clears anything.
            boolean cleared = false;
            // Wraps the zip so that reading one entry cannot close the stream the loop still needs
            // for the next entry.
            InputStream nc = FileUtil.nonCloseable(zip);
            for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
                if (!e.isDirectory()) {
                    String path = e.getName();
                    if (path.startsWith(FSEnvManager.PREFIX)) {
                        // Hosts and users are wiped only when they are being imported, so ignored
                        // ones keep their current content. Processes, instances and groups are
                        // always wiped. Settings, failover and ext files stay in place unless a
                        // zip entry overwrites them.
                        if (!cleared) {
                            cleared = true;
                            envDir = openEnvDir(checkedName);
                            if (!req.ignoreHosts)
                                Files.deleteRecursively(new File(envDir, "hosts"));
                            if (!req.ignoreUsers)
                                Files.deleteRecursively(new File(envDir, "users"));
                            Files.deleteRecursively(new File(envDir, "processes"));
                            Files.deleteRecursively(new File(envDir, "instances"));
                            Files.deleteRecursively(new File(envDir, "groups"));
                        }
                        // "snapshot/env/hosts/h1/host.xml" becomes "hosts/h1/host.xml".
                        path = path.substring(PREFIX.length());
                        if (req.ignoreHosts && path.startsWith("hosts/")) {
                            if (log.isDebugEnabled())
                                log.debug("Ignore host %s", path);
                        } else if (req.ignoreUsers && path.startsWith("users/")) {
                            if (log.isDebugEnabled())
                                log.debug("Ignore user %s", path);
                        } else if (req.ignoreFailover && path.startsWith("failover")) {
                            if (log.isDebugEnabled())
                                log.debug("Ignore failover");
                        } else if (req.ignoreEnvSettings && (path.equals("settings.xml") || path.equals("env.xml"))) {
                            if (log.isDebugEnabled())
                                log.debug("Ignore env settings/info");
                        } else if (req.ignoreExtensions && path.startsWith("ext/")) {
                            if (log.isDebugEnabled())
                                log.debug("Ignore extension file %s", path);
                        } else {
                            path = path.replace("/", File.separator);
                            // resolveInside rejects any entry path that would land outside the
                            // environment directory.
                            File file = resolveInside(envDir, path);
                            Files.store(file, Files.readFully(nc));
                        }
                    } else if (path.startsWith("soa/")) {
                        // soa/ entries can arrive before any snapshot entry, so the directory is
                        // opened here too, without clearing.
                        if (envDir == null)
                            envDir = openEnvDir(checkedName);
                        // The soa/ prefix is kept, so "soa/a.xml" is stored at etc/soa/a.xml
                        // inside the environment.
                        File file = resolveInside(envDir.toPath().resolve("etc").toFile(), path);
                        Files.store(file, Files.readFully(nc));
                    }
                }
            }
            // envDir is still null only when the zip had no snapshot/env/ or soa/ file entries.
            if (envDir == null) {
                throw new IllegalStateException("No environment found in bug report");
            }
            // create env handle
            FSEnvironment env = getEnv(checkedName);
            env.getInfo().setOrigin("Imported from " + req.file);
            env.getInfo().setCreationTime(System.currentTimeMillis());
            // reset admin password
            if (req.resetAdminPassword) {
                // Sets the admin password to "admin".
                env.getAuthManager().setPassword("admin", "admin".toCharArray());
            }
            // reset dist version
            if (req.resetDistVersion) {
                env.getInfo().setResetDistVersion(true);
            }
            // commit
            if (createGits) {
                env.gt().commit(() -> {}, "Imported from bug report " + req.file);
            }
            // notify
            if (envExisted) {
                // For an environment that already existed, an update event is raised. If it is the
                // server's current environment, resources are reset and the GUI is told to reload.
                fireUpdate(EnvInfo.class, new FSEnvInfo(fs, envDir));
                if (srv.getEnvironment().getDir().equals(envDir)) {
                    // reset server in that environment
                    srv.resetResources();
                    // notify GUI
                    srv.getEventServer().publishReload();
                }
            } else
                fireInsert(EnvInfo.class, new FSEnvInfo(fs, envDir));
        });
    }

    public File getEnvDir(String envName) {
        return openEnvDir(envName);
    }

    /**
     * Both paths are normalised before the check. With base /e, the entry "../x" resolves to /x
     * and is rejected, while "a/../b" resolves to /e/b and is accepted.
     */
    private static File resolveInside(File base, String path) {
        Path basePath = base.toPath().toAbsolutePath().normalize();
        Path target = basePath.resolve(path).normalize();
        if (!target.startsWith(basePath))
            throw new IllegalArgumentException("Invalid entry path in bug report: " + path);
        return target.toFile();
    }
}
