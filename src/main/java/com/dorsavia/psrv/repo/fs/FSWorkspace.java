/*
 * Holds editable clones of distributions and packages, stored in "distribs" and "packages"
 * directories under a workspace root, until they are published back to the repository. Editing
 * reuses a matching clone if one exists. Otherwise it copies the repository version's config into
 * a new clone; for packages it also copies the schemas, processes and module instances.
 * publishPackage writes the clone into the repository through repo.gt() commits and then removes
 * the clone. One event source is shared by both clone collections and is returned by events().
 */
package com.dorsavia.psrv.repo.fs;

import com.dorsavia.fmk2.util.FSCollectionIfc;
import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.util.Configs;
import com.dorsavia.fmk2.util.evt.FireListEvents;
import com.dorsavia.fmk2.util.evt.FireListEventsImpl;
import com.dorsavia.io.Files;
import com.dorsavia.psrv.ProcessServer;
import com.dorsavia.psrv.repo.DistribClone;
import com.dorsavia.psrv.repo.Distribution;
import com.dorsavia.psrv.repo.DistributionInfo;
import com.dorsavia.psrv.repo.IvyResolver;
import com.dorsavia.psrv.repo.PackageClone;
import com.dorsavia.psrv.repo.Process;
import com.dorsavia.psrv.repo.Release;
import com.dorsavia.psrv.repo.ReleaseType;
import com.dorsavia.psrv.repo.RepoInstance;
import com.dorsavia.psrv.repo.RepoPackage;
import com.dorsavia.psrv.repo.VersionedPackage;
import com.dorsavia.psrv.repo.Workspace;
import com.dorsavia.psrv.repo.impl.S;
import com.dorsavia.psrv.repo.ticket.TicketManager;
import com.dorsavia.psrv.repo.ticket.TicketUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Optional;

public class FSWorkspace implements Workspace {
    /**
     * Appended to dev package versions on publish and stripped again when a published version is
     * cloned for editing.
     */
    private static final String PREVIEW_SUFFIX = "-PREVIEW";
    private final FSCollectionIfc<DistribClone> distribs;
    private final FSCollectionIfc<PackageClone> packages;
    private final ProcessServer srv;
    private final FSRepository repo;
    /**
     * Passed to both collections in the constructor, so clone changes in either one are reported
     * through this single object.
     */
    private final FireListEventsImpl events = new FireListEventsImpl(this, cls -> null);

    public FSWorkspace(File root, ProcessServer srv, FSRepository repo) {
        this.srv = srv;
        this.repo = repo;
        FS fs = srv.getFSFactory();
        this.distribs = fs.distribClones(new File(root, "distribs"), repo, events);
        this.packages = fs.packageClones(new File(root, "packages"), repo, events);
    }

    @Override
    public void clear() throws IOException {
        // Deletes recursively the parent of the distribution collection's directory. With the
        // layout built in the constructor, that parent is root, so package clones are removed too.
        Files.deleteRecursively(distribs.getDir().getParentFile());
    }

    public DistribClone editDistribution(String distId, String version) {
        return editDistribution(repo.getDistribution(distId), version);
    }

    @Override
    public DistribClone editDistribution(DistributionInfo info, String version) {
        // Reuses an existing clone of this distribution; a null version accepts a clone of any
        // version.
        DistribClone alreadyEdited = getAlreadyEditedDistribution(info, version);
        if (alreadyEdited != null) return alreadyEdited;
        Collection<String> versions = info.getVersionStrings();
        if (!versions.isEmpty()) {
            // With no version requested, the first entry returned by getVersionStrings is used, so
            // its order decides the choice. The clone's ORIG_VERSION is set from the chosen
            // version.
            Distribution v = version == null ? info.getVersion(versions.iterator().next()) : info.getVersion(version);
            return editDistribution(v, true, false, false, null,  null, null);
        } else if (version != null) {
            // A specific version was requested but the distribution has none.
            throw new IllegalStateException("Cannot edit version "+version+" as no version has been found.");
        } else {
            Config cfg = Configs.create(S.Distribution.DISTRIBUTION_ID, info.getId(),
                                        S.Distribution.NAME,              info.getName(),
                                        S.Distribution.DESCRIPTION,       info.getDescription(),
                                        S.Distribution.ORIG_VERSION,      "0.0.0.0");
            return distribs.addFromConfig(cfg);
        }
    }


    /**
     * Matches on distribution id and, when version is non-null, on the clone's original version.
     * With clones of 1.0 and 2.0 and a null version, whichever comes first in
     * getEditedDistributions is returned.
     */
    private DistribClone getAlreadyEditedDistribution(DistributionInfo info, String version) {
        Optional<DistribClone> first = getEditedDistributions().stream().filter(d -> d.getDistributionId().equals(info.getId()) &&
                (version == null || version.equals(d.getOrigVersion()))

        ).findFirst();
        return first.orElse(null);
    }

    @Override
    public DistribClone editInstalledDistribution(Distribution base) {
        DistributionInfo info = repo.getDistribution(base.getDistributionId());
        // Passing null reuses any clone of this distribution, even one made from another version.
        DistribClone alreadyEdited = getAlreadyEditedDistribution(info, null);
        if (alreadyEdited != null) return alreadyEdited;
        // resetOrigVersion is false, so ORIG_VERSION stays as copied from the base's config.
        return editDistribution(base, false, false, false, null, null, null);
    }

    /**
     * Returns the existing clone of the package, or edits its first listed version if none exists
     */
    @Override
    public PackageClone editPackage(RepoPackage info) {
        Optional<PackageClone> first = getEditedPackages().stream().filter(d -> d.getPackageId().equals(info.getId())).findFirst();
        if (first.isPresent()) return first.get();
        Collection<String> versions = info.getVersions();
        // A package with no versions yields "0.0.0", which info.getVersion must still be able to
        // resolve.
        String version = !versions.isEmpty() ? versions.iterator().next() : "0.0.0";
        return editPackageVersion(info, version);
    }

    private PackageClone editPackageVersion(RepoPackage info, String version) {
        try {
            VersionedPackage orig = info.getVersion(version);
            // Runs the resolver on the original through the notification wrapper before its config
            // and processes are copied.
            srv.notif.run("Resolve package "+info.getName(), act -> srv.modResolver.ensureProperlyResolved(act, orig, null));
            // The clone gets a new id from the collection and the version without the suffix:
            // "1.2.0-PREVIEW" becomes "1.2.0".
            Config cfg = Configs.fill(orig.asConfig().clone(),
                    "id",                       packages.genId(),
                    S.VersionedPackage.VERSION, version.replace(PREVIEW_SUFFIX, "")
            );

            PackageClone packageClone = packages.addFromConfig(cfg);
            packageClone.setEnvSchema(orig.getEnvSchema());
            packageClone.setInstallSchema(orig.getInstallSchema());
            for (Process ps : orig.getProcesses()) {
                cloneProcess(ps, packageClone, orig);
            }

            // Fired only after every process and instance has been copied. Any exception in the
            // method is rethrown wrapped in a RuntimeException.
            fireUpdate(PackageClone.class, packageClone);

            return packageClone;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Copies one process into the clone. Its ID is cleared so the clone can assign one, its type
     * is kept, and its group is set to the clone's package id. Instances are copied only for
     * cloneable types, and they are looked up in orig by the source process's id.
     */
    public void cloneProcess(Process ps, PackageClone clone, VersionedPackage orig) {
        Config cfg = ps.asConfig().clone();
        cfg.set(S.Process.ID, null);
        Configs.fill(cfg,
                S.Process.TYPE,     ps.getType(),
                S.Process.GROUP_ID, clone.getPackageId()
        );
        Process newProcess = clone.createProcess(cfg);
        // Runs after createProcess because it needs the new process as its target.
        ps.copyDeps(newProcess);
        if (ps.getType().isCloneable()) {
            for (RepoInstance i : orig.getInstances(ps.getId())) {
                cloneInstance(clone, newProcess, i);
            }
        }
    }

    /**
     * dest must already exist in the clone, since its id becomes the copied instance's container.
     * The ID is cleared but the key is kept, so the copy keeps the source's key under a new id.
     */
    public void cloneInstance(PackageClone clone, Process dest, RepoInstance src) {
        // clone repo instance into the package clone
        Config c = src.asConfig().clone();
        S.ModuleInstance.ID.set(c, null);
        S.ModuleInstance.KEY.set(c, src.getKey());
        S.ModuleInstance.CONTAINER_ID.set(c, dest.getId());
        RepoInstance mi = clone.createInstance(c);
        mi.setSchemaModifier(src.getSchemaModifier());
        mi.setPackagingInfo(src.getPackagingInfo());
        mi.setProcessSchema(src.getProcessSchema());
        // Local config and adapter config are copied only when the source has its own, not
        // inherited, versions.
        if (src.hasLocalConfig()) {
            mi.updateConfigXml(src.getConfigXml());
        }
        if (src.hasLocalAdapterConfig()) {
            mi.updateAdapterConfigXml(src.getAdapterConfigXml());
        }
        // Copies the instance's files, then each named plugin config.
        mi.getFileManager().importFrom(src);
        for (String id : src.getPluginConfigNames()) {
            mi.setPluginConfigXml(id, src.getPluginConfigXml(id));
        }
    }


    @Override
    public PackageClone editPackage(String packageId, String version) {
        // Unlike editPackage(RepoPackage), this matches both package id and version before cloning
        // a new one.
        Optional<PackageClone> any = getEditedPackages().stream().filter(p -> p.getPackageId().equals(packageId) && p.getVersion().equals(version)).findFirst();
        return any.orElseGet(() -> editPackageVersion(repo.getPackage(packageId), version));
    }

    public DistribClone editChangeRequest(Release release, Collection<String> ticketIds, String note) {
        // Edits the release's latest build as a change request, with the given tickets and note,
        // and records the release version.
        return editDistribution(release.getLatestBuild(), true, true, false, ticketIds, note, release);
    }

    public DistribClone editVariants(Release release) {
        // Same as editChangeRequest but flagged as a variant edition, with no tickets or note.
        return editDistribution(release.getLatestBuild(), true, true, true, null, null, release);
    }


    /**
     * Builds a new distribution clone from a copy of version's config, with the clone schema
     * applied. The resolver step changes server-wide options, not only this clone.
     */
    public DistribClone editDistribution(Distribution version, boolean resetOrigVersion, boolean isChangeRequest, boolean isVariantEdition, Collection<String> ticketIds, String note, Release release) {
        Config cfg = version.asConfig().clone();
        cfg.setSchema(S.DistribClone._SCHEMA);
        if (resetOrigVersion) {
            // Records the source version as ORIG_VERSION, which getAlreadyEditedDistribution
            // matches against.
            S.DistribClone.ORIG_VERSION.set(cfg, version.getVersion());
        }
        if (release != null) {
            S.DistribClone.RELEASE.set(cfg, release.getVersion());
        }
        // The clone carries neither the source's version nor its id.
        S.DistribClone.VERSION.remove(cfg);
        S.DistribClone.ID.remove(cfg);
        S.DistribClone.IS_CHANGE_REQUEST.set(cfg, isChangeRequest);
        S.DistribClone.IS_VARIANT_EDITION.set(cfg, isVariantEdition);
        // Every known resolver the source does not list is disabled: with resolvers a, b and c and
        // only a enabled, b and c are passed to setDisabledResolvers.
        ArrayList<String> disabled = new ArrayList<>();
        Collection<String> enabled = version.getResolverIds();
        for (IvyResolver res : repo.getIvyResolvers().getIvyResolvers()) {
            if (!enabled.contains(res.getId())) {
                disabled.add(res.getId());
            }
        }
        srv.opt.setDisabledResolvers(disabled);
        // tickets
        cfg.removeNodes("ticket");
        S.DistribContents.RELEASE_NOTES.remove(cfg);
        if (ticketIds != null) {
            TicketManager ticketManager = srv.newTicketManager();
            for (String id : ticketIds) {
                TicketUtil.addTicket(ticketManager.getTicket(id), cfg);
            }
        }
        // notes
        if (note != null) {
            // Source notes were removed above, so prevNotes is non-null only if something since
            // then set it. The new note goes first: note "N" over "T" gives "N\nT".
            String prevNotes = S.DistribContents.RELEASE_NOTES.get(cfg);
            S.DistribContents.RELEASE_NOTES.set(cfg, prevNotes == null ? note : note+"\n"+prevNotes);
        }
        // Each new clone starts unresolved.
        S.DistribClone.IS_RESOLVED.set(cfg, false);

        return distribs.addFromConfig(cfg);
    }

    @Override
    public DistribClone newDistribution(String id) {
        // Only the repository is checked; an existing clone with the same id does not block
        // creation. The new clone is DEV type at version 0.0.0.
        if (repo.hasDistribution(id)) throw new RuntimeException("Already have distribution with ID: "+id);
        return distribs.addFromConfig(Configs.create(
                                      S.Distribution.DISTRIBUTION_ID, id,
                                      S.Distribution.TYPE,            ReleaseType.DEV,
                                      S.Distribution.NAME,            id,
                                      S.Distribution.DESCRIPTION,     null,
                                      S.Distribution.VERSION,         "0.0.0"
                ));
    }

    @Override
    public DistribClone deleteDistribClone(String id) {
        return distribs.remove(id);
    }

    @Override
    public DistribClone getEditedDistribution(String id) {
        return distribs.get(id);
    }


    @Override
    public DistribClone updateDistribClone(String id, Config config) {
        // Only existing clones may be updated here.
        if (!distribs.hasItem(id)) throw new IllegalArgumentException("Unknown clone: "+id);
        return distribs.addOrUpdate(id, config);
    }

    @Override
    public Collection<PackageClone> getEditedPackages() {
        return packages.getAll();
    }

    @Override
    public PackageClone getPackageClone(String id) {
        return packages.get(id);
    }

    @Override
    public PackageClone newPackage(String id) {
        // Rejects ids already in the repository, then starts a clone at version 0.0.0.
        if (repo.hasPackage(id)) throw new RuntimeException("Already have package with ID: "+id);

        return packages.addFromConfig(Configs.create(
                                      S.VersionedPackage.PACKAGE_ID,        id,
                                      S.VersionedPackage.NAME,              id,
                                      S.VersionedPackage.DESCRIPTION,       null,
                                      S.VersionedPackage.VERSION,           "0.0.0"));
    }

    @Override
    public PackageClone deletePackageClone(String id) {
        return packages.remove(id);
    }

    @Override
    public PackageClone getEditedPackage(String id) {
        return packages.get(id);
    }

    @Override
    public PackageClone updatePackageClone(String id, Config config) {
        // Goes straight to addOrUpdate, without the existence check that updateDistribClone makes.
        return packages.addOrUpdate(id, config);
    }

    @Override
    public VersionedPackage publishPackage(PackageClone pkg, String version, String releaseNotes) {
        boolean isDev = pkg.isDev();
        String prefix = isDev ? "[DEV] " : "";
        if (version.endsWith(PREVIEW_SUFFIX) && !isDev) {
            throw new IllegalArgumentException("Cannot publish preview version of official package");
        }
        String effectiveVersion = isDev && !version.endsWith(PREVIEW_SUFFIX) ? version+PREVIEW_SUFFIX : version;
        String commitSupplement = releaseNotes == null ? "" : "\n\n"+releaseNotes;

        // Read before addOrUpdatePackage, which would otherwise make the package appear to exist
        // already.
        boolean packageAlreadyExisted = repo.hasPackage(pkg.getPackageId());
        File packageDir = new File(repo.getPackageDir(), pkg.getPackageId());
        RepoPackage info = repo.addOrUpdatePackage(pkg.getPackageId(), pkg.getName(), pkg.getCategory());
        // Commits package.xml with an empty action, after addOrUpdatePackage has already run.
        repo.gt().commitDir(new File(packageDir, "package.xml"), () -> {}, "Update package info %s", pkg.getPackageId());

        // For an existing package only the new version's subdirectory is committed; for a new one
        // the whole package directory is.
        if (packageAlreadyExisted) {
            packageDir = new File(packageDir, effectiveVersion);
        }
        // The clone is deleted inside the commit action, after publishVersion returns, so a throw
        // from publishVersion leaves the clone in place. Example message: "[DEV] Publish package p
        // 1.2-PREVIEW" followed by a blank line and the notes.
        return repo.gt().commitDir(packageDir, () -> {
            VersionedPackage res = info.publishVersion(pkg, effectiveVersion, releaseNotes);
            deletePackageClone(pkg.getId());
            return res;
        }, "%sPublish package %s %s%s", prefix, pkg.getPackageId(), effectiveVersion, commitSupplement);
    }

    @Override
    public FireListEvents events() {
        return events;
    }

    @Override
    public Collection<DistribClone> getEditedDistributions() {
        return distribs.getAll();
    }

    public void deleteEnvWorkspace(String name) throws IOException {
        // Both paths are normalized before comparing, so names such as "../x" that resolve outside
        // home/workspace, or "." that resolves to the base itself, are rejected.
        Path base = srv.opt.getHome().toPath().resolve("workspace").toAbsolutePath().normalize();
        Path target = base.resolve(name).toAbsolutePath().normalize();
        if (!target.startsWith(base) || target.equals(base)) {
            throw new IllegalArgumentException("Invalid workspace name: "+name);
        }
        File dir = target.toFile();
        // Nothing happens when the target is not an existing directory.
        if (dir.isDirectory())
            com.dorsavia.io.Files.deleteRecursively(dir);
    }
}
