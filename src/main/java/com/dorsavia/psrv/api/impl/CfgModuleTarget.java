/*
 * Target wrapper over a Config node that exposes its type, its plug-by-default flag and its list
 * of excluded targets through the S0.ModuleTarget descriptors. extractTargets builds one target
 * from each feature node found under each targets node.
 */
package com.dorsavia.psrv.api.impl;

import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.psrv.api.ModuleTarget;

import java.util.Collection;
import java.util.stream.Collectors;

public class CfgModuleTarget implements ModuleTarget {

    private final Config cfg;

    public CfgModuleTarget(final Config cfg) {
        this.cfg = cfg;
    }

    public String getType() {
        return S0.ModuleTarget.TYPE.get(this.cfg);
    }

    public boolean isPlugByDefault() {
        return S0.ModuleTarget.PLUG_BY_DEFAULT.get(this.cfg);
    }

    public boolean isPlugByFlagSet() {
        // Tells whether plugByDefault is present in the config, which isPlugByDefault cannot show
        // on its own.
        return S0.ModuleTarget.PLUG_BY_DEFAULT.isSet(this.cfg);
    }

    public Collection<String> getExcludedTargets() {
        return S0.ModuleTarget.UNLESS.getList(this.cfg);
    }

    public Config asConfig() {
        return this.cfg;
    }

    public static Collection<ModuleTarget> extractTargets(final Config cfg) {
        return cfg.streamNodes("targets").flatMap((n) -> {
            return n.streamNodes("feature");
        }).map(CfgModuleTarget::new).collect(Collectors.toList());
    }

    public String toString() {
        return this.cfg.toXML("ModuleTarget");
    }
}
