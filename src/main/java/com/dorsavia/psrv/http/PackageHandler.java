/*
 * Exposes HTTP routes for repository packages: listing and reading them, reading version history
 * and last committers, editing metadata and tags, deleting versions or whole packages, and
 * installing, previewing or uninstalling them in the environment. Repository edits are wrapped in
 * git commits on the affected directory, so each file change and its message are committed
 * together. Install, preview and uninstall synchronize on the shared ProcessHandler instance, so
 * they run one at a time. A version given as "latest" or "undefined" is resolved first from the
 * installed distribution and then from the repository's newest version.
 */
package com.dorsavia.psrv.http;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.Schema;
import com.dorsavia.fmk2.util.cfg.util.Configs;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.psrv.ProcessServer;
import com.dorsavia.psrv.api.AddRemovePackageTags;
import com.dorsavia.psrv.api.InstallPackage;
import com.dorsavia.psrv.repo.Distribution;
import com.dorsavia.psrv.repo.DistributionInfo;
import com.dorsavia.psrv.repo.InstalledDistrib;
import com.dorsavia.psrv.repo.InstancePkgInfo;
import com.dorsavia.psrv.repo.ModuleInstance;
import com.dorsavia.psrv.repo.PackageClone;
import com.dorsavia.psrv.repo.PackageRule;
import com.dorsavia.psrv.repo.ProcessGroup;
import com.dorsavia.psrv.repo.RepoPackage;
import com.dorsavia.psrv.repo.Variant;
import com.dorsavia.psrv.repo.VersionedPackage;
import com.dorsavia.psrv.repo.fs.FSRepoModuleInstance;
import com.dorsavia.psrv.repo.fs.FSRepoPackage;
import com.dorsavia.psrv.repo.impl.InstallPreview;
import com.dorsavia.psrv.repo.impl.S;
import com.dorsavia.psrv.util.vcs.GitTransaction;
import com.dorsavia.psrv.util.vcs.GitUtil;
import com.dorsavia.util.StringUtils;

import flak.annotations.Delete;
import flak.annotations.Post;
import flak.annotations.Route;
import flak.jackson.JSON;
import flak.login.WithPermission;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.revwalk.RevCommit;

public class PackageHandler extends AbstractHandler {

    private static final Log log = Logging.get(PackageHandler.class);
    /**
     * Used only as a lock object, so package installs, previews and uninstalls are serialized with
     * any other code that locks the same instance.
     */
    private final ProcessHandler processHandler;

    public PackageHandler(ProcessServer srv, ProcessHandler processHandler) {
        super(srv);
        this.processHandler = processHandler;
    }


    @JSON
    @Route("/api/repository/package")
    public Collection<RepoPackage> getPackages() {
        return repo.getPackages();
    }

    @JSON
    @Route("/api/repository/package/:packageId")
    public RepoPackage getPackage(String id) {
        return repo.getPackage(id);
    }

    @Route("/api/repository/package/:packageId/:version/instance/:instanceId/config/schema")
    @JSON
    public Schema getModuleSchema(String pkgId, String version, String instanceId) {
        // Walks package, then version, then module instance, each looked up by the ID taken from
        // the path.
        return repo.getPackage(pkgId).getVersion(version).getModuleInstance(instanceId).getSchema();
    }

    @SuppressWarnings("WeakerAccess")
    public static class PackageChanges {
        public String version;
        public String releaseNotes;

        public PackageChanges(VersionedPackage p) {
            this.version = p.getVersion();
            this.releaseNotes = p.getReleaseNotes();
        }
    }

    @SuppressWarnings("WeakerAccess")
    public static class RepoPackageChanges {
        public List<PackageChanges> changes = new ArrayList<>();
    }

    @JSON
    @Route("/api/repository/package/:packageId/changes")
    public RepoPackageChanges getPackageChanges(String id) {
        // Builds one entry per version, in the order getVersions returns them, each carrying only
        // the version string and its release notes.
        RepoPackage pkg = repo.getPackage(id);
        RepoPackageChanges res = new RepoPackageChanges();
        for (String version : pkg.getVersions()) {
            VersionedPackage vp = pkg.getVersion(version);
            res.changes.add(new PackageChanges(vp));
        }
        return res;
    }

    @JSON
    @Route("/api/repository/package/:packageId/edit")
    @Post
    @WithPermission("WORKSPACE")
    public PackageClone editPackage(String id, Map<String, Object> req) {
        // When the body has no version, the latest version of the package is opened for editing in
        // the workspace.
        String reqVersion = (String) req.get("version");
        if (reqVersion == null) {
            reqVersion = repo.getPackage(id).getLatestVersion();
        }
        return srv.workspace.editPackage(id, reqVersion);
    }


    @JSON
    @Route("/api/repository/package/:id/:version/edit")
    @Post
    @WithPermission("WORKSPACE")
    public String editVersionedPackage(String id, String version, Config req) {
        // Only the "data" node of the body is applied. The update runs inside commitDir on the
        // version's file, and the commit message includes the applied values.
        Config data = req.getNode("data");
        RepoPackage pkg = repo.getPackage(id);
        VersionedPackage vp = pkg.getVersion(version);

        repo.gt().commitDir(vp.getFile(),
                () -> pkg.update(vp, data),
                "Update " + vp + " with " + data.toStringMap());
        return null;
    }

    @JSON
    @Route("/api/repository/package/:id/:version")
    public VersionedPackage getVersionedPackage(String id,
                                                String version) {
        return repo.getPackage(id).getVersion(version);
    }

    @Route("/api/repository/packages/lastCommitters")
    @Post
    @JSON
    @WithPermission("REPOSITORY")
    public LastCommittersReply getLastCommitters(LastCommittersRequest req) throws GitAPIException {
        // For each requested ID, reports the last git commit that touched the latest version's
        // file, together with that version's release notes, keyed by package ID.
        LastCommittersReply r = new LastCommittersReply();
        r.packageToUser = new HashMap<>();

        for (String id : req.packageIds) {
            VersionedPackage lp = repo.getPackage(id).getLatestPackage();
            RevCommit lastCommit = GitUtil.getLastCommit(repo.gt().git(), lp.getFile());
            r.packageToUser.put(id, new LastCommittersReply.PkgCommitInfo(lp.getReleaseNotes(), new HistoryHandler.Commit(lastCommit)));
        }

        return r;
    }

    public static class LastCommittersReply {
        public Map<String, PkgCommitInfo> packageToUser;

        public static class PkgCommitInfo {
            public HistoryHandler.Commit commit;
            public String releaseNotes;

            /**
             * No-argument constructor for Jackson deserialization.
             */
            @JsonCreator
            public PkgCommitInfo() {
            }

            public PkgCommitInfo(String releaseNotes, HistoryHandler.Commit commit) {
                this.releaseNotes = releaseNotes;
                this.commit = commit;
            }
        }
    }

    public static class LastCommittersRequest {
        public Collection<String> packageIds;
    }

    @Route("/api/repository/package/:id/:version")
    @Delete
    @JSON
    @WithPermission("REPOSITORY")
    public String deleteVersionedPackage(String id, String version) {
        // Cast to the file-system package because deleteVersion and getDir are called on it below.
        FSRepoPackage rp = (FSRepoPackage) repo.getPackage(id);
        VersionedPackage vp = rp.getVersion(version, true);

        // Before any file changes, every version of every distribution is scanned. A package rule
        // naming exactly this version blocks deletion. A variant rule naming it also blocks
        // deletion, unless that variant rule is a delete rule.
        srv.notif.run("Deleting package " + vp, act -> {

            for (DistributionInfo info : repo.getDistributions()) {
                for (Distribution dis : info.getVersions()) {
                    PackageRule rule = dis.getPackageRule(id);
                    if (rule != null) {
                        if (Objects.equals(version, rule.getVersion())) {
                            throw new IllegalArgumentException("Package " + id + "-" + version + " referenced in " + dis);
                        }
                    }

                    for (Variant variant : dis.getVariants()) {
                        rule = variant.getPackageRulesMap().get(id);
                        if (rule != null) {
                            if (!rule.isDelete()) {
                                if (Objects.equals(version, rule.getVersion())) {
                                    throw new IllegalArgumentException("Package " + id + "-" + version + " referenced in variant " + variant.getName() + " of " + dis);
                                }
                            }
                        }
                    }
                }
            }
        });


        repo.gt().commitDir(rp.getDir(),
                () -> {
                    rp.deleteVersion(version);

                    // Removing the last remaining version deletes the whole package rather than
                    // leaving it with no versions; otherwise listeners receive an update for the
                    // package.
                    if (rp.getVersions().isEmpty()) {
                        repo.deletePackage(id);
                    } else {
                        repo.fireUpdate(RepoPackage.class, rp);
                    }
                },
                "Delete versioned package %s %s (%s)", id, version, rp.getName());

        return null;
    }


    @Route("/api/repository/package/:packageId")
    @Delete
    @JSON
    @WithPermission("REPOSITORY")
    public String deletePackage(String id) {
        FSRepoPackage pkg = (FSRepoPackage) repo.getPackage(id);

        String msg = String.format("Delete package %s (%s)", id, pkg.getName());
        // Any rule for this package in any distribution version blocks deletion, whatever version
        // the rule names.
        for (DistributionInfo info : repo.getDistributions()) {
            for (Distribution dis : info.getVersions()) {
                if (dis.getPackageRule(id) != null) {
                    throw new IllegalArgumentException("Package " + id + " referenced in " + dis);
                }
            }
        }

        // Makes two separate commits with the same message. The repository package directory is
        // committed first, then the environment, where every process group whose package ID
        // matches is deleted.
        repo.gt().commitDir(repo.getPackageDir(),
                () -> {
                    repo.deletePackage(id);
                },
                msg);

        env.gt().commitTrx(trx -> {
            env.streamGroups()
                    .filter(g -> id.equals(g.getPackageId()))
                    .forEach(g -> env.deleteGroup(trx, g.getId(), null));
        }, msg);

        return null;
    }


    @Post
    @JSON
    @Route("/api/versionedPackage/:packageId/:version/clone")
    @WithPermission("CONFIGURE")
    @Deprecated
    public ProcessGroup installPackageCompat(String packageId, String packageVersion, InstallPackage req) {
        return installPackage(packageId, packageVersion, req);
    }

    @Post
    @JSON
    @Route("/api/repository/package/:id/:version/clone")
    @WithPermission("CONFIGURE")
    public ProcessGroup installPackage(String packageId, String packageVersion, InstallPackage req) {
        synchronized (processHandler){
            return installPackage0(packageId, packageVersion, req);
        }
    }

    private ProcessGroup installPackage0(String packageId, String packageVersion, InstallPackage req) {
        // Missing request fields are filled in place on the request: any available host, and an
        // empty property set.
        if (req.hostId == null) {
            req.hostId = env.getAnyHostId();  //select host automatically
        }

        if (req.installProps == null) {
            req.installProps = Configs.create();
        }
        // The literal path values "undefined" and "latest" both trigger resolution. For example,
        // "latest" with an installed distribution pinning 2.1 installs 2.1, not the repository's
        // newest version.
        if (packageVersion.equals("undefined") || packageVersion.equals("latest")) {
            packageVersion = guessPackageVersion(packageId);
        }

        String version = packageVersion;

        // The transaction is opened before the install and commit is called in finally, so it is
        // committed even when installPackage throws.
        GitTransaction trx = env.gt().trx("Install package %s in version %s",
                packageId, packageVersion);

        VersionedPackage pkg = repo.getPackage(packageId).getVersion(version);
        try {
            return env.installPackage(trx, pkg, req.hostId, req.groupId, req.installProps, req.disabled, env.createInstanceResolver());
        } finally {
            trx.commit();
        }
    }

    @Post
    @JSON
    @Route("/api/repository/package/:id/:version/previewInstall")
    @WithPermission("CONFIGURE")
    public InstallPreview previewInstallPackage(String packageId, String packageVersion, InstallPackage req) {
        synchronized (processHandler){
            return previewInstallPackage0(packageId, packageVersion, req);
        }
    }

    private InstallPreview previewInstallPackage0(String packageId, String packageVersion, InstallPackage req) {
        // Applies the same property default and version resolution as install, but picks no host
        // and commits nothing.
        if (req.installProps == null) {
            req.installProps = Configs.create();
        }

        if (packageVersion.equals("undefined") || packageVersion.equals("latest")) {
            packageVersion = guessPackageVersion(packageId);
        }

        return env.previewInstallPackage(repo.getPackage(packageId).getVersion(packageVersion), req.installProps);
    }

    /**
     * Prefers the version pinned by the installed distribution's rule for this package. Falls back
     * to the repository's latest version when no distribution is installed or it has no rule for
     * the package.
     */
    private String guessPackageVersion(String packageId) {
        InstalledDistrib inst = env.getInstalledDistrib();
        if (inst != null) {
            PackageRule pkg = inst.getDistribution().getPackageRule(packageId);
            if (pkg != null) return pkg.getVersion();
        }

        log.info("Using latest version of package %s", packageId);

        return repo.getPackage(packageId).getLatestVersion();
    }

    @Post
    @JSON
    @Route("/api/repository/package/:id/uninstall")
    @WithPermission("CONFIGURE")
    public String uninstallPackage(String packageId) {
        synchronized (processHandler){
            // The uninstall runs in a committed transaction under the same lock as install; the
            // empty string is just the value commit returns.
            return env.gt().commit(trx -> {
                env.uninstallPackage(trx, packageId);
                return "";
            }, "Uninstall package %s", packageId);
        }
    }

    /**
     * Unknown JSON fields are ignored. Fields the client leaves out arrive as null and are copied
     * as null into the packaging info.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class PkgInfo {
        public String description;
        public String label;
        public String category;
    }

    @Route("/api/repository/package/:id/editPackagingInfo/:module")
    @Post
    @JSON
    @WithPermission("REPOSITORY")
    public InstancePkgInfo updatePackagingInfo(String packageId, String moduleName, PkgInfo info) {
        // Only the latest version is edited. The module is matched by its dependency name, and if
        // several instances match, findAny picks one of them.
        VersionedPackage pkg = repo.getPackage(packageId).getLatestPackage();

        Optional<? extends ModuleInstance> any = pkg.streamInstanceModels()
                .filter(i -> i.getModuleDependency().getName().equals(moduleName))
                .findAny();

        if (any.isPresent()) {
            // Works on a copy of the model, and clones its packaging info before changing it.
            FSRepoModuleInstance model = (FSRepoModuleInstance) any.get().copy();

            return repo.gt().commitDir(model.getDir(), () -> {
                        InstancePkgInfo pi = model.getPackagingInfo().clone();
                        pi.setDescription(info.description);
                        pi.setLabel(info.label);
                        pi.setCategory(info.category);
                        model.setPackagingInfo(pi);

                        // Every environment model installed from this package with the same module
                        // name is converted to an environment instance and announced as updated.
                        env.streamModels()
                                .filter(i -> packageId.equals(i.getPackageId())
                                        && moduleName.equals(i.getModuleDependency().getName()))
                                .map(env::toEnvInstance)
                                .forEach(i -> env.fireUpdate(ModuleInstance.class, i));
                        return model.getPackagingInfo();
                    },
                    "Update description of module %s in package %s", moduleName, packageId);
        } else {
            throw new IllegalArgumentException("Unknown module");
        }
    }

    @Route("/api/repository/package/addRemoveTags")
    @Post
    @JSON
    @WithPermission("REPOSITORY")
    public String addRemovePackageTags(AddRemovePackageTags req) {
        String message = String.format("Editing tags in packages %s", StringUtils.ellipsis(15, req.packageIds));
        // All packages are edited inside one git transaction, with a single commit after the loop.
        // Tags are kept in a TreeSet and additions are applied before removals. For example,
        // existing b,a plus added c and removed a is stored as "b,c", and a tag that is both added
        // and removed ends up absent.
        srv.notif.run(message, () -> repo.gt().trx()
                        .run(trx -> {
                            for (String packageId : req.packageIds) {
                                RepoPackage vp = repo.getPackage(packageId);
                                Set<String> tags = new TreeSet<>(vp.getTags());
                                if (req.addedTags != null)
                                    tags.addAll(req.addedTags);
                                if (req.removedTags != null)
                                    tags.removeAll(req.removedTags);
                                Config cfg = vp.asConfig().clone();
                                S.RepoPackage.TAGS.set(cfg, String.join(",", tags));
                                // package.xml is written directly, and the package is fetched
                                // again from the repository for the update event.
                                cfg.saveAsXml(new File(vp.getDir(), "package.xml"));

                                trx.addDir(vp.getDir());

                                repo.fireUpdate(RepoPackage.class, repo.getPackage(packageId));
                            }

                            trx.commit(message);
                        })
        );
        return null;
    }

}
