/*
 * Stores one working copy of a package in a directory: package-clone.xml holds its settings,
 * processes/ and instances/ are subdirectories managed by FS-provided collections, and schema.xml
 * and installSchema.xml are optional. Creation methods fill in missing defaults on the caller's
 * Config before adding it to the relevant collection. Instance models are converted to
 * RepoInstance through RepoUtil with the repository and package id. Deleting a process deletes its
 * instances first.
 */
package com.dorsavia.psrv.repo.fs;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.dorsavia.fmk2.util.FSCollectionIfc;
import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.Schema;
import com.dorsavia.fmk2.util.cfg.Schemas;
import com.dorsavia.fmk2.util.cfg.util.Configs;
import com.dorsavia.psrv.api.Dependency;
import com.dorsavia.psrv.api.impl.CfgDependency;
import com.dorsavia.psrv.repo.CSUtil;
import com.dorsavia.psrv.repo.Distribution;
import com.dorsavia.psrv.repo.HasProcesses;
import com.dorsavia.psrv.repo.InstanceType;
import com.dorsavia.psrv.repo.ModuleInstance;
import com.dorsavia.psrv.repo.PackageClone;
import com.dorsavia.psrv.repo.Process;
import com.dorsavia.psrv.repo.ProcessType;
import com.dorsavia.psrv.repo.RepoInstance;
import com.dorsavia.psrv.repo.Repository;
import com.dorsavia.psrv.repo.SchedulingType;
import com.dorsavia.psrv.repo.VersionedModule;
import com.dorsavia.psrv.repo.impl.CfgPackageClone;
import com.dorsavia.psrv.repo.impl.S;

import java.io.File;
import java.util.Collection;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class FSPackageClone extends CfgPackageClone implements PackageClone, HasProcesses {
    private final File dir;
    /**
     * Both collections are built once in the constructor from subdirectories of dir, with this
     * clone as owner.
     */
    private final FSCollectionIfc<Process> processes;
    private final FSCollectionIfc<FSRepoModuleInstance> instances;
    private final Repository repo;

    public FSPackageClone(FS fs,File dir, Config cfg,Repository repo) {
        super(cfg);
        this.dir=dir;
        this.repo=repo;
        this.processes=fs.processes(new File(dir, "processes"),this);
        this.instances=fs.repoInstances(new File(dir, "instances"),this);
    }

    @Override
    public String getWorkDir() {
        return dir.getAbsolutePath();
    }

    @Override public Process createProcess(ProcessType type, String id) {
        // The key is derived from the package id by CSUtil.generateKey, and the process is added
        // under the given id.
        Config cfg = Configs.create(S.Process.TYPE,type, S.Process.ID,id, S.Process.KEY,
                CSUtil.generateKey(getPackageId()));
        return processes.addFromConfig(id,cfg);
    }

    @Override
    public Process createProcess(Config cfg) {
        if (!S.Process.KEY.isSet(cfg)) {
            S.Process.KEY.set(cfg,CSUtil.generateKey(getPackageId()));
        }
        if (!S.Process.JVM_SETTINGS.isSet(cfg)) {
            S.Process.JVM_SETTINGS.set(cfg, repo.getJvmSettingsManager().getDefaultJvmSettingIds());
        }

        S.Process.PACKAGE_ID.set(cfg,getPackageId());
        ProcessType processType=S.Process.TYPE.get(cfg);
        // A missing type is treated as UNKNOWN only for the defaulting below; it is not written
        // back into cfg.
        if (processType==null) {
            processType=ProcessType.UNKNOWN;
        }

        if (!S.Process.NAME.isSet(cfg)) {
            // The default name is "Plugins" for a plugin container, and otherwise the package's
            // own name.
            if (ProcessType.PLUGIN_CONTAINER ==processType) {
                S.Process.NAME.set(cfg,"Plugins");
            } else {
                S.Process.NAME.set(cfg,getName());
            }
        }

        // Task-type processes without a scheduling type start with scheduling OFF.
        if (  processType.isTask()&&!S.Process.SCHEDULING_TYPE.isSet(cfg)) {
            S.Process.SCHEDULING_TYPE.set(cfg,SchedulingType.OFF);
        }
        return processes.addFromConfig(cfg);
    }

    @Override
    public ModuleInstance createInstance(Config module, String containerId){
        // Wraps the module config under a "module" node so the other createInstance can read it.
        Config cfg = Configs.create(S.ModuleInstance.CONTAINER_ID, containerId, S.ModuleInstance.TYPE, InstanceType.TEMPLATE);
        cfg.addNode("module",module);
        return createInstance(cfg);
    }

    @Override
    public RepoInstance createInstance(Config cfg){
        // The type is always forced to TEMPLATE, overriding any value in cfg.
        S.ModuleInstance.TYPE.set(cfg,InstanceType.TEMPLATE);

        Config module = cfg.getNode("module");
        String moduleName = module.getString("name");
        if (!S.ModuleInstance.KEY.isSet(cfg)) {
            S.ModuleInstance.KEY.set(cfg,CSUtil.generateKey(moduleName));
        }
        if (!S.ModuleInstance.ID.isSet(cfg)) {
            // The default id is the module name plus a fresh number from the instance collection,
            // e.g. module db and number 3 give db-3.
            S.ModuleInstance.ID.set(cfg,moduleName+"-"+instances.getNewId());
        }
        S.ModuleInstance.PACKAGE_ID.set(cfg,getPackageId());
        // If the module's versioned definition names an adapter, the instance records the adapter
        // module's latest revision as its adapter version.
        VersionedModule mod = repo.modules().getModule(new CfgDependency(module));
        Dependency adapter=mod.getAdapter();
        if (adapter!=null) {
            // TODO: which version??? the one from package??? Atm latest
            String rev = repo.getModuleInfo(adapter.getName()).getLatestRev();
            S.ModuleInstance.ADAPTER_VERSION.set(cfg,rev);
        }
        return toRepoInstance(instances.addFromConfig(cfg));
    }

    @Override
    public ModuleInstance deleteInstance(String instanceId) {
        return instances.remove(instanceId);
    }

    @Override
    public Process deleteProcess(String processId) {
        // Instances that getInstances reports for the process are removed before the process
        // itself.
        getInstances(processId).forEach(i->deleteInstance(String.valueOf(i.getId())));
        return processes.remove(processId);
    }

    @Override
    public Schema getEnvSchema() {
        // Parsed from disk on each call; a missing file gives null.
        File file = new File(getDir(),"schema.xml");
        if (file.exists()) {
            return Schemas.parseXML(file);
        }
        return null;
    }

    @Override
    public void setEnvSchema(Schema schema) {
        File file = new File(getDir(),"schema.xml");
        // Passing null removes the schema file.
        if (schema!=null) {
            schema.saveAsXml(file);
        } else {
            file.delete();
        }
    }

    @Override
    public Schema getInstallSchema() {
        File file = new File(getDir(),"installSchema.xml");
        if (file.exists()) {
            return Schemas.parseXML(file);
        }
        return null;
    }

    @Override
    public void setInstallSchema(Schema schema) {
        File file = new File(getDir(),"installSchema.xml");
        if (schema!=null) {
            schema.saveAsXml(file);
        } else {
            file.delete();
        }
    }

    @Override
    public String getId() {
        // The id is the directory name, which also forms the url below.
        return dir.getName();
    }

    @Override
    public File getFile() {
        return new File(dir, "package-clone.xml");
    }

    @Override
    public void save() {
        // Writes settings to package-clone.xml, then notifies save listeners through fireOnSave.
        cfg.saveAsXml(getFile());
        fireOnSave();
    }

    @Override
    public String getUrl() {
        return "/api/workspace/packageClone/"+getId();
    }

    @Override
    public Stream<Process> streamProcesses() {
        return processes.streamAll();
    }

    @Override
    public Process getProcess(String id, boolean strict) {
        return processes.get(id,strict);
    }

    @Override
    public boolean hasProcessId(String id) {
        return processes.hasItem(id);
    }

    @Override
    public Stream<RepoInstance> streamModuleInstances() {
        return instances.streamAll().map(this::toRepoInstance);
    }

    @Override
    public RepoInstance getModuleInstance(String id, boolean strict) {
        FSRepoModuleInstance model = instances.get(id,strict);
        return model == null ? null : toRepoInstance(model);
    }

    @Override
    public Collection<RepoInstance> getModuleInstances(Distribution dis) {
        return instances.streamAll().map(i->toRepoInstance(i,dis)).collect(Collectors.toList());
    }

    @Override
    public Collection<RepoInstance> getModuleInstances(Distribution dis, String processId) {
        throw new RuntimeException("N/A");
    }

    /**
     * Both variants delegate to RepoUtil with the repository and this package's id; the
     * one-argument form passes a null Distribution.
     */
    private RepoInstance toRepoInstance(FSRepoModuleInstance model, Distribution dis) {
        return RepoUtil.toRepoInstance(model,repo,dis,getPackageId());
    }
    private RepoInstance toRepoInstance(FSRepoModuleInstance model) {
        return RepoUtil.toRepoInstance(model,repo,null,getPackageId());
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
    @JsonProperty
    public boolean isDevVersion() {
        // Exposes super.isDev() as a JSON property named after this getter.
        return super.isDev();
    }

}
