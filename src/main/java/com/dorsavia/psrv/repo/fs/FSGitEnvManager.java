/*
 * Environment manager backed by a git clone of a remote repository. Construction prepares git in
 * the root directory, pulls master from the given url, and then builds an FSEnvManager on the envs
 * subfolder. Every environment operation is handed to that inner manager. The inner manager gets
 * createGits false, so its create, copy and import steps make no commits of their own. gt returns
 * the clone's tool, and no environment is reported as active.
 */
package com.dorsavia.psrv.repo.fs;

import com.dorsavia.fmk2.util.ExceptUtils;
import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.evt.FireListEvents;
import com.dorsavia.psrv.CSOptions;
import com.dorsavia.psrv.ProcessServer;
import com.dorsavia.psrv.repo.EnvInfo;
import com.dorsavia.psrv.repo.EnvManager;
import com.dorsavia.psrv.repo.Environment;
import com.dorsavia.psrv.repo.Repository;
import com.dorsavia.psrv.util.vcs.GitTool;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

public class FSGitEnvManager implements EnvManager {
    private final FSEnvManager envs;
    private final GitRepoClone clone;
    private final File envsDir;

    /**
     *
     * @param rootDir directory that has the envs/ subdir
     * @param url remote repo to pull from
     */
    public FSGitEnvManager(FS fs, Path rootDir, String url, CSOptions opt, Repository repo, ProcessServer srv) {
        envsDir = rootDir.resolve("envs").toFile();
        clone = new GitRepoClone(rootDir.toFile(), false, opt.getPrivateKeyPath());
        clone.initGitEnv(false);
        try {
            // A failed pull is rethrown, so construction stops before the inner manager exists.
            clone.checkPullFromRemoteRepo(url, "master");
        } catch (Exception e) {
            throw ExceptUtils.rethrow(e);
        }
        // createGits is false here, so the environments inside the clone get no commit hooks or
        // commits from FSEnvManager.
        envs = new FSEnvManager(fs, envsDir, opt, srv, repo, false);
    }


    @Override
    public List<String> getEnvNames() {
        return envs.getEnvNames();
    }

    @Override
    public String getActiveEnv() {
        // Always null, even when a server is attached, unlike FSEnvManager.
        return null;
    }

    @Override
    public Environment createEnv(String name, boolean commit) {
        return envs.createEnv(name, commit);
    }

    @Override
    public Environment copyEnv(String name, Environment source, boolean overwrite, boolean commit) throws Exception {
        return envs.copyEnv(name, source, overwrite, commit);
    }

    @Override
    public void deleteEnv(String name) throws Exception {
        envs.deleteEnv(name);
    }

    @Override
    public Environment getEnv(String name) {
        return envs.getEnv(name);
    }

    @Override
    public Environment updateEnv(String name, Environment source, boolean copyGit) {
        return envs.updateEnv(name, source, copyGit);
    }

    @Override
    public void updateEnvInfo(String name, Config cfg) {
        envs.updateEnvInfo(name, cfg);
    }

    @Override
    public boolean hasEnv(String name) {
        return envs.hasEnv(name);
    }

    @Override
    public Map<String, EnvInfo> getMap() {
        return envs.getMap();
    }

    @Override
    public GitTool gt() {
        // Returns the clone's git tool, which covers the whole root directory, instead of the
        // repository's.
        return clone.gt();
    }

    @Override
    public File getDir() {
        return envsDir;
    }

    @Override
    public FireListEvents events() {
        return envs.events();
    }
}
