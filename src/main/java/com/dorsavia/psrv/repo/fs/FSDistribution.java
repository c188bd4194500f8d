/*
 * Stores a distribution's configuration as distribution.xml in its directory and hands the
 * reading, writing and deleting of computed dependency data to DistribUtil. Every one of those
 * calls is keyed on one dependency directory fixed at construction. That directory is the
 * distribution directory itself unless the parent repository supplies a computed-dependency cache.
 * copy yields an instance whose config can be edited apart from the original, while both keep the
 * same directories.
 */
package com.dorsavia.psrv.repo.fs;

import com.dorsavia.fmk2.util.ExceptUtils;
import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.psrv.api.Dependency;
import com.dorsavia.psrv.repo.ComputedDeps;
import com.dorsavia.psrv.repo.Distribution;
import com.dorsavia.psrv.repo.ModuleInstance;
import com.dorsavia.psrv.repo.Process;
import com.dorsavia.psrv.repo.Repository;
import com.dorsavia.psrv.repo.VersionedModule;
import com.dorsavia.psrv.repo.impl.CfgDistribution;

import java.io.File;
import java.util.Collection;

public class FSDistribution extends CfgDistribution implements Cloneable {

    private final File dir, depsDir;

    public FSDistribution(File dir, Config cfg, Repository parent) {
        super(cfg, parent);
        this.dir = dir;
        final File depCache = parent.getComputedDepCache();
        // With a cache at /c, id "base" and version "2.1", depsDir becomes /c/base/2.1. With no
        // cache, the dependency data sits beside distribution.xml.
        depsDir = depCache == null ? dir : depCache.toPath().resolve(getDistributionId()).resolve(getVersion()).toFile();
    }

    @Override
    public Distribution copy() {
        try {
            FSDistribution res = (FSDistribution)clone();
            // The clone copies field references only, so without this line the copy and the
            // original would share and change one Config object.
            res.cfg = res.cfg.clone();
            return res;
        } catch (CloneNotSupportedException e) {
            // Rethrown unchecked so copy needs no throws clause.
            throw ExceptUtils.rethrow(e);
        }
    }

    @Override
    public ComputedDeps getComputedDeps(ModuleInstance mi) {
        // Only this overload passes the distribution itself as well as the dependency directory.
        return DistribUtil.getComputedDeps(this, depsDir, mi);
    }

    @Override
    public ComputedDeps getComputedDeps(VersionedModule module) {
        return DistribUtil.getComputedDeps(depsDir, module);
    }

    @Override
    public ComputedDeps getComputedDeps(Process ps) {
        return DistribUtil.getComputedDeps(depsDir, ps);
    }

    @Override
    public void setComputedDeps(VersionedModule module, Collection<Dependency> deps) {
        DistribUtil.setComputedDeps(depsDir, module, deps, getHash());
    }

    @Override
    public void setComputedDeps(Process ps, Collection<Dependency> deps) {
        DistribUtil.setComputedDeps(depsDir, ps, deps, getHash());
    }

    @Override
    public void save() {
        // The root element is renamed on every save, and listeners are told only after the file
        // has been written.
        cfg.setName("distribution");
        cfg.saveAsXml(getFile());
        fireOnSave();
    }

    @Override
    public File getDir() {
        return dir;
    }

    @Override
    public File getFile() {
        return new File(dir, "distribution.xml");
    }

    @Override
    public void deleteComputedDeps() {
        // When no cache is configured, depsDir is the distribution directory, so the deletion runs
        // there.
        DistribUtil.deleteComputedDeps(depsDir);
    }
}
