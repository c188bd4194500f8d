/*
 * Represents one package version laid out on disk under dir, with its config given by the caller.
 * The fs factory builds its processes and module instances from the "processes" and "instances"
 * subdirectories. Instance models are exposed as RepoInstance objects through RepoUtil. That
 * conversion uses the repository, a distribution and this package's id. It defaults to the
 * repository's environment distribution when the caller gives none. The env and install schemas
 * are parsed from files on each call.
 */
package com.dorsavia.psrv.repo.fs;

import com.dorsavia.fmk2.util.FSCollectionIfc;
import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.Schema;
import com.dorsavia.fmk2.util.cfg.Schemas;
import com.dorsavia.psrv.repo.Distribution;
import com.dorsavia.psrv.repo.ModuleInstance;
import com.dorsavia.psrv.repo.Process;
import com.dorsavia.psrv.repo.RepoInstance;
import com.dorsavia.psrv.repo.Repository;
import com.dorsavia.psrv.repo.impl.CfgVersionedPackage;

import java.io.File;
import java.util.Collection;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class FSVersionedPackage extends CfgVersionedPackage {
    protected final File dir;
    private final Repository repo;
    /**
     * Both collections receive this package as their owner when they are created.
     */
    private final FSCollectionIfc<Process> processes;
    private final FSCollectionIfc<FSRepoModuleInstance> instances;

    public FSVersionedPackage(FS fs, File dir, Config cfg, Repository repo) {
        super(cfg);
        this.dir = dir;
        this.repo = repo;
        this.processes = fs.processes(new File(dir, "processes"), this);
        this.instances = fs.repoInstances(new File(dir, "instances"), this);
    }

    @Override
    public Stream<Process> streamProcesses() {
        return processes.streamAll();
    }

    @Override
    public Process getProcess(String id, boolean strict) {
        return processes.get(id, strict);
    }

    @Override
    public boolean hasProcessId(String id) {
        return processes.hasItem(id);
    }

    @Override
    public Stream<RepoInstance> streamModuleInstances() {
        return instances.streamAll().map(this::toRepoInstance);
    }

    private RepoInstance toRepoInstance(FSRepoModuleInstance model) {
        // Used when no distribution is given: streamModuleInstances and getModuleInstance fall
        // back to the repository's environment distribution.
        return toRepoInstance(model, repo.getEnvDistribution());
    }

    private RepoInstance toRepoInstance(FSRepoModuleInstance model, Distribution dis) {
        return RepoUtil.toRepoInstance(model, repo, dis, getPackageId());
    }

    @Override
    public RepoInstance getModuleInstance(String id, boolean strict) {
        FSRepoModuleInstance model = instances.get(id, strict);
        // If the lookup yields null, null is returned instead of a converted instance.
        return model == null ? null : toRepoInstance(model);
    }

    @Override
    public Collection<RepoInstance> getModuleInstances(Distribution dis) {
        // Converts each instance against the given distribution rather than the environment one.
        return instances.streamAll().map(i -> toRepoInstance(i, dis)).collect(Collectors.toList());
    }


    @Override
    public Collection<RepoInstance> getModuleInstances(Distribution dis, String processId) {
        // Keeps only instances whose container id equals processId. processId is the receiver of
        // equals, so it must not be null.
        return instances.streamAll().filter(i -> processId.equals(i.getContainerId())).map(i -> toRepoInstance(i, dis)).collect(Collectors.toList());
    }

    @Override
    public File getFile() {
        // Built from getDir(), so a subclass that overrides getDir also moves this file.
        return new File(getDir(), "versionedpackage.xml");
    }

    @Override
    public Stream<? extends ModuleInstance> streamInstanceModels() {
        return instances.streamAll();
    }

    @Override
    public boolean hasModuleInstance(String id) {
        return instances.hasItem(id);
    }

    @Override
    public File getDir() {
        return dir;
    }

    @Override
    public Schema getEnvSchema() {
        File file = new File(getDir(), "schema.xml");
        // Parsed again on each call. A missing schema.xml gives null rather than an empty schema,
        // and getInstallSchema does the same.
        return file.exists() ? Schemas.parseXML(file) : null;
    }

    @Override
    public Schema getInstallSchema() {
        File file = new File(getDir(), "installSchema.xml");
        return file.exists() ? Schemas.parseXML(file) : null;
    }
}
