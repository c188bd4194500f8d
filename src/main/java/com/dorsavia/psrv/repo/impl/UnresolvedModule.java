/*
 * Stands in for a dependency that could not be resolved to a real module: its config comes from
 * the dependency itself, isResolved always returns false, and the content accessors answer with
 * nothing, namely a dummy file manager, an empty schema, an empty resource list, and null for the
 * publish schema, directory and computed dependencies. Setting computed dependencies has no
 * effect, and getComputedDeps still returns null afterwards.
 */
package com.dorsavia.psrv.repo.impl;

import com.dorsavia.fmk2.util.cfg.Schema;
import com.dorsavia.fmk2.util.cfg.SchemaImpl;
import com.dorsavia.psrv.api.Dependency;
import com.dorsavia.psrv.repo.DummyFileManager;
import com.dorsavia.psrv.repo.FileManager;
import com.dorsavia.soa.resfind.ResourceInfo;

import java.io.File;
import java.util.Collection;
import java.util.Collections;

/**
 * A representation for a module dependency that can not be resolved.
 */
public class UnresolvedModule extends CfgVersionedModule {

    /**
     * Each instance has its own empty schema, which getSchema returns.
     */
    private final SchemaImpl schema = new SchemaImpl();

    public UnresolvedModule(Dependency dep) {
        super(dep.asConfig());
    }

    @Override
    public FileManager getFileManager() {
        return DummyFileManager.INSTANCE;
    }

    @Override
    public boolean isResolved() {
        return false;
    }

    @Override
    public Schema getSchema() {
        return schema;
    }

    @Override
    public Schema getPublishSchema() {
        return null;
    }

    @Override
    public File getDir() {
        return null;
    }

    @Override
    public Collection<ResourceInfo> getResources() {
        return Collections.emptyList();
    }

    @Override
    public Collection<Dependency> getComputedDeps() {
        return null;
    }

    @Override
    public void setComputedDeps(Collection<Dependency> deps) {

    }

    @Override
    public String toString() {
        return "UnresolvedModule(" + asDependency() + ')';
    }
}
