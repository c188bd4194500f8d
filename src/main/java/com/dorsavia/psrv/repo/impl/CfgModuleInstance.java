/*
 * Module instance view over a Config, adding key, package, type and target-instance accessors to
 * CfgModuleInstance0. Most setters only edit the config; setTargetInstances also calls save. The
 * "module" child node supplies the node whose org setModuleOrg changes and the dependency returned
 * by getModuleDependency.
 */
package com.dorsavia.psrv.repo.impl;

import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.psrv.api.Dependency;
import com.dorsavia.psrv.api.impl.CfgDependency;
import com.dorsavia.psrv.api.impl.CfgModuleInstance0;
import com.dorsavia.psrv.repo.InstanceType;
import com.dorsavia.psrv.repo.ModuleInstance;

import java.util.Collection;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

public abstract class CfgModuleInstance extends CfgModuleInstance0 implements ModuleInstance, S.ModuleInstance {
    private static final Log log = Logging.get(CfgModuleInstance.class);

    public CfgModuleInstance(String id, Config cfg) {
        super(id, cfg);
    }

    @Override public InstanceType getType() {
        return TYPE.get(cfg);
    }

    @Override public String getKey() { return KEY.get(cfg); }

    @Override
    public String getPackageId() { return PACKAGE_ID.get(cfg); }

    public void setKey(String key) {
        KEY.set(cfg, key);
    }

    public void setTargetInstances(Collection<String> targets) {
        // Targets are sorted before joining, so ["web2", "web1"] is stored as "web1,web2"
        // regardless of input order.
        TARGET_INSTANCES.set(cfg, targets.stream().sorted().map(Object::toString)
                .collect(Collectors.joining(",")));
        save();
    }

    public void setModuleOrg(String org) {
        Config mod = cfg.getNode("module");
        S.ModuleInstance.module.ORG.set(mod, Objects.requireNonNull(org, "org cannot be null"));
    }

    @Deprecated
    public Set<String> getTargetInstances() {
        // Copying the list into a HashSet drops repeated ids and any stored order.
        return new HashSet<>(S.ModuleInstance.TARGET_INSTANCES.getList(cfg));
    }

    @Override
    public boolean isDuplicated() {
        return DUPLICATED.get(cfg);
    }

    @Override
    public Dependency getModuleDependency() {
	    Config module = cfg.getNode("module", false);
	    // A missing "module" node yields a placeholder dependency with "unknown" for all three
	    // parts; otherwise the dependency gets a clone of the node, not the live one.
	    return module != null ? new CfgDependency(module.clone()) : new CfgDependency("unknown", "unknown", "unknown");
    }
}
