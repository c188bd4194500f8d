/*
 * Represents a published package version received from the server, with its data held in a Config
 * passed to CfgVersionedPackage. Module instance and process lookups, the schema getters and
 * getDir all throw, and getFile returns null. Code using this class can therefore rely only on the
 * configuration fields provided by the superclass.
 */
package com.dorsavia.psrv.rest;

import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.Schema;
import com.dorsavia.psrv.repo.Distribution;
import com.dorsavia.psrv.repo.RepoInstance;
import com.dorsavia.psrv.repo.impl.CfgVersionedPackage;

import java.io.File;
import java.util.Collection;
import java.util.stream.Stream;

public class RestVersionedPackage extends CfgVersionedPackage {

    public RestVersionedPackage(RestApi api, Config cfg) {
        super(cfg);
    }

    /**
     * Every stream and lookup method for module instances and processes throws a RuntimeException
     * on any call, so callers must not iterate over or query a package obtained this way.
     */
    @Override
    public Stream<RepoInstance> streamModuleInstances() {
        throw new RuntimeException("N/A");
    }

    @Override
    public Stream<com.dorsavia.psrv.repo.Process> streamProcesses() {
        throw new RuntimeException("N/A");
    }

    @Override
    public com.dorsavia.psrv.repo.Process getProcess(String id, boolean strict) {
        throw new RuntimeException("N/A");
    }

    @Override
    public boolean hasProcessId(String id) {
        throw new RuntimeException("N/A");
    }

    @Override
    public RepoInstance getModuleInstance(String id, boolean strict) {
        throw new RuntimeException("N/A");
    }

    @Override
    public Schema getEnvSchema() {
        throw new IllegalStateException("TODO");
    }

    @Override
    public Schema getInstallSchema() {
        throw new IllegalStateException("TODO");
    }

    @Override
    public Collection<RepoInstance> getModuleInstances(Distribution dis) {
        throw new RuntimeException("TODO");
    }

    @Override
    public Collection<RepoInstance> getModuleInstances(Distribution dis, String processId) {
        throw new RuntimeException("TODO");
    }

    @Override
    public File getDir() {
        throw new RuntimeException("N/A");
    }

    @Override
    public File getFile() {
        return null;
    }
}
