/*
 * Keeps a package and its published versions in one directory, with one subdirectory per version,
 * managed through an FS versioned-package collection. Publishing builds a version config from a
 * working clone and stores it, then writes each process and module instance under that version
 * directory and copies any schema files. Publish, update and delete change the files. Publish and
 * update then fire a repository update for this package.
 */
package com.dorsavia.psrv.repo.fs;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.dorsavia.fmk2.util.FSCollectionIfc;
import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.util.Configs;
import com.dorsavia.fmk2.util.file.FSFileAdder;
import com.dorsavia.psrv.api.util.RevisionComparator;
import com.dorsavia.psrv.repo.PackageClone;
import com.dorsavia.psrv.repo.RepoInstance;
import com.dorsavia.psrv.repo.RepoPackage;
import com.dorsavia.psrv.repo.Repository;
import com.dorsavia.psrv.repo.VersionedPackage;
import com.dorsavia.psrv.repo.fs.writer.InstanceWriter;
import com.dorsavia.psrv.repo.fs.writer.ProcessWriter;
import com.dorsavia.psrv.repo.impl.CfgRepoPackage;
import com.dorsavia.psrv.repo.impl.S;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collection;
import java.util.Collections;
import java.util.Objects;
import java.util.stream.Collectors;

public class FSRepoPackage extends CfgRepoPackage {
    private final File dir;
    private final Repository repo;
    private final FSCollectionIfc<VersionedPackage> versions;

    public FSRepoPackage(FS fs, File dir, Config cfg, Repository repo) {
        super(cfg);
        this.dir = dir;
        this.repo = repo;
        versions = fs.versionedPackages(dir, repo);
    }

    @Override
    public Collection<String> getVersions() {
        // The version ids are sorted with the highest revision first.
        return versions.getAllIds().stream()
                .sorted(Collections.reverseOrder(RevisionComparator.INSTANCE))
                .collect(Collectors.toList());
    }

    @Override
    public VersionedPackage publishVersion(PackageClone pkg, String version, String notes) throws Exception {
        // This local directory hides the field of the same name and points to the new version's
        // directory.
        File dir = new File(this.dir, Objects.requireNonNull(version, "null version"));
        // A version that already exists may be published again only from a dev clone.
        if (dir.exists() && !pkg.isDev()) {
            throw new RuntimeException("Version already exists");
        }
        Config cfg = Configs.fill(
                pkg.asConfig().clone(),
                S.VersionedPackage.VERSION, version,
                S.VersionedPackage.PUBLICATION_TIME, System.currentTimeMillis(),
                S.VersionedPackage.RELEASE_NOTES, notes
        );
        // A dev clone that republishes an existing version replaces its entry. Every other publish
        // adds a new one.
        VersionedPackage vp = (
                pkg.isDev() && versions.hasItem(version) ?
                        versions.replaceWithConfig(version, cfg) :
                        versions.addFromConfig(version, cfg)
        );
        for (com.dorsavia.psrv.repo.Process ps : pkg.getProcesses()) {
            // Each process is written under processes/<process id> inside the version directory.
            FSFileAdder pOut = new FSFileAdder(dir.toPath().resolve("processes").resolve(ps.getId()).toFile());
            ProcessWriter.write(pOut, ps);
        }
        for (RepoInstance inst : pkg.getModuleInstances()) {
            FSFileAdder iOut = new FSFileAdder(dir.toPath().resolve("instances").resolve(String.valueOf(inst.getId())).toFile());
            InstanceWriter.write(iOut, inst);
        }

        // The copy is made without replace options, so if the target file already exists,
        // Files.copy throws.
        copyFile(pkg, vp, "schema.xml");
        copyFile(pkg, vp, "installSchema.xml");

        repo.fireUpdate(RepoPackage.class, this);
        return vp;
    }

    private void copyFile(PackageClone pkg, VersionedPackage vp, String fileName) throws IOException {
        File schema = new File(pkg.getWorkDir(), fileName);
        // A schema file that is missing from the work dir is skipped without error.
        if (schema.exists()) {
            Files.copy(schema.toPath(), vp.getDir().toPath().resolve(fileName));
        }
    }

    @Override
    public VersionedPackage getVersion(String version, boolean strict) {
        return versions.get(version, strict);
    }

    @Override
    public void deleteVersion(String version) throws IOException {
        com.dorsavia.io.Files.deleteRecursively(new File(dir, version));
        // The cached entry is invalidated after the directory is removed, so a later get does not
        // return the deleted version.
        versions.invalidate(version);
    }

    @Override
    public void update(VersionedPackage vp, Config req) {
        Config cfg = vp.asConfig().clone();
        // The request's values overwrite matching keys in a copy of the version's config. The
        // version is then stored again under its existing id.
        req.dumpInto(cfg);
        versions.addOrUpdate(vp.getVersion(), cfg);
        String category = S.VersionedPackage.CATEGORY.get(req);
        if (category != null) {
            // A category in the request is also copied to the package itself. The package config
            // is cloned, updated and saved to package.xml.
            this.cfg = this.cfg.clone();
            S.RepoPackage.CATEGORY.set(this.cfg, category);
            this.cfg.saveAsXml(new File(getDir(), "package.xml"));
        }
        repo.fireUpdate(RepoPackage.class, this);
    }
    @Override
    @JsonIgnore
    public File getDir() {
        return dir;
    }
}
