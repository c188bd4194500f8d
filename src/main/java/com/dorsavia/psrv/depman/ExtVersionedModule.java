/*
 * A module that is read from a directory, taking its configuration from module.xml. It reports
 * itself as resolved and has no schema, files or resources. Its computed dependencies are parsed
 * from computedDeps.xml in that directory on every call, so edits to that file show up on the next
 * call. Setting computed dependencies always throws IllegalStateException, because the module is
 * read-only. The module.xml file is parsed once, in the constructor, before base is assigned; if
 * it cannot be read, no instance is created.
 */
package com.dorsavia.psrv.depman;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.Schema;
import com.dorsavia.fmk2.util.cfg.util.Configs;
import com.dorsavia.psrv.api.Dependency;
import com.dorsavia.psrv.repo.DummyFileManager;
import com.dorsavia.psrv.repo.FileManager;
import com.dorsavia.psrv.repo.VersionedModule;
import com.dorsavia.psrv.repo.fs.FSProcess;
import com.dorsavia.psrv.repo.impl.CfgVersionedModule;
import com.dorsavia.soa.resfind.ResourceInfo;

import java.io.File;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Collections;

public class ExtVersionedModule extends CfgVersionedModule implements VersionedModule {
    private Path base;

    public ExtVersionedModule(Path base) {
        super(readConfig(base));
        this.base = base;
    }

    private static Config readConfig(Path base) {
        return Configs.parseXml(base.resolve("module.xml").toFile());
    }

    @JsonIgnore
    @Override
    public FileManager getFileManager() {
        return new DummyFileManager(); //unsupported!
    }

    @Override
    public boolean isResolved() {
        return true;
    }

    @JsonIgnore
    @Override
    public Schema getSchema() {
        // Both schema getters return null, so callers have to handle a module that has no schema.
        return null;
    }

    @JsonIgnore
    @Override
    public Schema getPublishSchema() {
        return null;
    }

    @Override
    public File getDir() {
        return base.toFile();
    }

    @Override
    public Collection<ResourceInfo> getResources() {
        return Collections.emptyList();
    }

    @JsonIgnore
    @Override
    public Collection<Dependency> getComputedDeps() {
        return FSProcess.readDeps(Configs.parseXml(base.resolve("computedDeps.xml").toFile()));
    }

    @Override
    public void setComputedDeps(Collection<Dependency> deps) {
        throw new IllegalStateException("read only");
    }

    @JsonIgnore
    @Override
    public Collection<String> getFiles() {
        return Collections.emptyList();
    }



}
