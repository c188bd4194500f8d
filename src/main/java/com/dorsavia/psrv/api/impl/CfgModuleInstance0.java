/*
 * Base for module instances whose state lives in a Config node, with an id held apart from that
 * config. Subclasses supply persistence through save and the storage location through getDir. The
 * setters write into the config, and only setName can trigger a save. Implementing
 * S0.ModuleInstance makes that interface's property constants visible here.
 */
package com.dorsavia.psrv.api.impl;

import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.psrv.api.Dependency;
import com.dorsavia.psrv.api.ModuleInstance0;

import java.io.File;
import java.util.Collection;
import java.util.Objects;
import java.util.stream.Collectors;

public abstract class CfgModuleInstance0 implements ModuleInstance0, S0.ModuleInstance {

    private final String id;
    protected Config cfg;

    public CfgModuleInstance0(String id, Config cfg) {
        this.id = id;
        this.cfg = cfg;
        cfg.getNode("module");
    }

    public String getId() {
        return this.id;
    }

    public String getName() {
        return S0.ModuleInstance.NAME.get(this.cfg);
    }

    public String getContainerId() {
        return S0.ModuleInstance.CONTAINER_ID.get(this.cfg);
    }

    public void setContainerId(String containerId) {
        // Writes only when the value changes, so setting the same container id leaves the config
        // as it is.
        if (!Objects.equals(containerId, this.getContainerId())) {
            S0.ModuleInstance.CONTAINER_ID.set(this.cfg, containerId);
        }

    }

    public void setName(String name, boolean save) {
        S0.ModuleInstance.NAME.set(this.cfg, name);
        if (save) {
            this.save();
        }

    }

    public abstract void save();

    public void setModuleVersion(String revision) {
        Config mod = this.cfg.getNode("module");
        // The module version is the rev property of the module child node, not of the instance
        // node itself.
        S0.Dependency.REV.set(mod, revision);
    }

    public void setAdapterVersion(String revision) {
        S0.ModuleInstance.ADAPTER_VERSION.set(this.cfg, revision);
    }

    public String getAdapterVersion() {
        return S0.ModuleInstance.ADAPTER_VERSION.get(this.cfg);
    }

    public abstract File getDir();

    public String toXML() {
        return this.cfg.toXML("instance");
    }

    public Collection<Dependency> getDependencies() {
        // Each dependency child node becomes one CfgDependency.
        return this.cfg.streamNodes("dependency").map(CfgDependency::new).collect(Collectors.toList());
    }

    public Config asConfig() {
        return this.cfg;
    }

    public void update(Config cfg) {
        // The incoming config loses its module nodes before its properties are copied in, so it
        // carries no module node into this config; the argument is modified in place.
        cfg.removeNodes("module");
        cfg.dumpProperties(this.cfg);
    }
}
