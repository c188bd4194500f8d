/*
 * Serves HTTP routes that read, rename, reconfigure, enable, disable and delete process groups,
 * plus enabling or disabling every group of a package. Each change runs inside env.gt().commit or
 * commitTrx, with a message built from the package and group ids. Where a transaction object is
 * available, the group directory is added to it with trx.addDir. Writes need the CONFIGURE
 * permission and deletion needs INSTALL.
 */
package com.dorsavia.psrv.http;

import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.psrv.ProcessServer;
import com.dorsavia.psrv.repo.Environment;
import com.dorsavia.psrv.repo.ModuleInstance;
import com.dorsavia.psrv.repo.ProcessGroup;
import com.dorsavia.psrv.repo.RepoPackage;
import com.dorsavia.psrv.repo.impl.S;

import flak.annotations.Delete;
import flak.annotations.Post;
import flak.annotations.Route;
import flak.jackson.JSON;
import flak.login.WithPermission;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

public class ProcessGroupHandler extends AbstractHandler {

    public ProcessGroupHandler(ProcessServer srv) {
        super(srv);
    }

    @JSON
    @Route("/api/env/group")
    public Collection<ProcessGroup> getGroups() {
        return env.getGroups();
    }

    @JSON
    @Route("/api/env/group/:id/config")
    public Config getGroupConfig(String id) {
        ProcessGroup g = env.getGroup(id);
        // The group's settings are returned in their Config form rather than as the group object.
        return g.asConfig();
    }

    @JSON
    @Route("/api/env/group/:id")
    public ProcessGroup getGroup(String id) {
        return env.getGroup(id);
    }

    @Post
    @JSON
    @Route("/api/env/group/:id/rename")
    @WithPermission("CONFIGURE")
    public ProcessGroup renameGroup(String id, Map<String, Object> map) {
        // The group is looked up before the commit so its package id can go into the commit
        // message.
        ProcessGroup g = env.getGroup(id);
        return env.gt().commit(trx -> {
            // A clone of the current config is edited, so only instanceName changes and the group
            // is updated from a complete config.
            Config currentConfig = g.asConfig().clone();
            currentConfig.set("instanceName", (String) map.get("name"));
            g.update(currentConfig);

            // Listeners are notified of the change, and the group directory is added to the
            // transaction so its files are part of the commit.
            env.fireUpdate(ProcessGroup.class, g);
            trx.addDir(g.getDir());
            return g;
        }, "Update package name %s / process group %s", g.getPackageId(), g.getId());
    }

    @Post
    @JSON
    @Route("/api/env/group/:id")
    @WithPermission("CONFIGURE")
    public ProcessGroup updateGroup(String id) throws Exception {
        // The POSTed body is read against the process group schema before the commit starts.
        Config cfg = readPostConfig(S.ProcessGroup._SCHEMA, true);
        ProcessGroup g = env.getGroup(id);
        return env.gt().commit(trx -> {
            // The whole posted config replaces the group's settings, unlike renameGroup, which
            // changes one key.
            g.update(cfg);

            env.fireUpdate(ProcessGroup.class, g);
            trx.addDir(g.getDir());
            return g;
        }, "Update package %s / process group %s", g.getPackageId(), g.getId());
    }

    @Post
    @Route("/api/env/group/:id/enable")
    @WithPermission("CONFIGURE")
    @JSON
    public void enableGroup(String id) {

        ProcessGroup group = env.getGroup(id);

        // This commit variant takes no transaction argument; the enable call runs inside it.
        env.gt().commit(() -> {
            env.enableProcessGroup(id);
        }, "Enable package %s / process group %s", group.getPackageId(), id);
    }

    @Post
    @Route("/api/env/group/:id/disable")
    @WithPermission("CONFIGURE")
    @JSON
    public void disableGroup(String id) {
        ProcessGroup group = env.getGroup(id);

        env.gt().commit(() -> {
            env.disableProcessGroup(id);
        }, "Disable package %s / process group %s", group.getPackageId(), id);

    }

    @Post
    @Route("/api/env/package/:packageId/enable")
    @WithPermission("CONFIGURE")
    @JSON
    public void enableAllGroups(String packageId) {
        // Every group of the package is enabled inside a single commit with one message.
        env.gt().commit(() -> {
            for (ProcessGroup grp : env.getPackageGroups(packageId)) {
                env.enableProcessGroup(grp.getId());
            }
        }, "Enable package %s", packageId);
    }

    @Post
    @Route("/api/env/package/:packageId/disable")
    @WithPermission("CONFIGURE")
    @JSON
    public void disableAllGroups(String packageId) {
        // commitTrx hands over the transaction so each group directory can be added before that
        // group is disabled.
        env.gt().commitTrx(trx -> {
            for (ProcessGroup grp : env.getPackageGroups(packageId)) {
                trx.addDir(grp.getDir());
                env.disableProcessGroup(grp.getId());
            }
        }, "Disable package %s", packageId);
    }

    @Delete
    @JSON
    @Route("/api/env/group/:id")
    @WithPermission("INSTALL")
    public ProcessGroup deleteGroup(String groupId) {

        ProcessGroup group = env.getGroup(groupId);

        // make sure all related processes are stopped
        for (com.dorsavia.psrv.repo.Process ps : env.getProcesses(group)) {
            srv.getAgentManager().stopProcessIfRunning(ps.getId());
        }

        // Any other group id in the same package is picked, or null when this group is the
        // package's only one; the value is passed on to env.deleteGroup.
        Optional<String> otherGroup = env.getPackageGroups(group.getPackageId())
                .stream()
                .map(ProcessGroup::getId)
                .filter(id -> !groupId.equals(id))
                .findAny();

        // deleteGroup returns the removed group, whose package id decides whether a package update
        // is fired.
        ProcessGroup grp = env.gt().commit(trx -> env.deleteGroup(trx, groupId, otherGroup.orElse(null)), "Delete process group %s", groupId);
        String pkg = grp.getPackageId();
        // Groups with no package id fire no repository update.
        if (pkg != null) {
            repo.fireUpdate(RepoPackage.class, repo.getPackage(pkg));
        }
        return grp;
    }

    @JSON
    @Route("/api/env/group/:id/getModuleInstances")
    public Collection<ModuleInstance> getModuleInstances(String groupId) {
        // A local env from the server shadows the inherited env field for the rest of this method.
        Environment env = srv.getEnvironment();
        ProcessGroup grp = env.getGroup(groupId);
        Collection<com.dorsavia.psrv.repo.Process> processes = env.getProcesses(grp);
        // The module instances of each process in the group are flattened into one list, with both
        // boolean flags passed as false.
        return processes.stream()
                .map(p -> env.getModuleInstances(p.getId(), false, false))
                .flatMap(Collection::stream).collect(Collectors.toList());
    }
}
