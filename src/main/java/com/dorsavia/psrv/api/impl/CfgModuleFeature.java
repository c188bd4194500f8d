/*
 * Feature wrapper over a Config node whose identity is its type string. The static extractors
 * build features either from the feature nodes nested under each targets node or from the feature
 * nodes directly under the given config.
 */
package com.dorsavia.psrv.api.impl;

import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.psrv.api.ModuleFeature;

import java.util.Collection;
import java.util.stream.Collectors;

public class CfgModuleFeature implements ModuleFeature {

    private final Config cfg;

    public CfgModuleFeature(Config cfg) {
        this.cfg = cfg;
    }

    public String getType() {
        return S0.ModuleFeature.TYPE.get(this.cfg);
    }

    public static Collection<ModuleFeature> extractTargets(Config cfg) {
        // Reads the feature nodes one level below each targets node, the same nodes that
        // CfgModuleTarget.extractTargets wraps as targets.
        return cfg.streamNodes("targets").flatMap((n) -> {
            return n.streamNodes("feature");
        }).map(CfgModuleFeature::new).collect(Collectors.toList());
    }

    public static Collection<ModuleFeature> extractFeatures(Config cfg) {
        return cfg.streamNodes("feature").map(CfgModuleFeature::new).collect(Collectors.toList());
    }

    public boolean equals(Object obj) {
        // Equality and hash code both rest on the type alone.
        return obj instanceof ModuleFeature && ((ModuleFeature)obj).getType().equals(this.getType());
    }

    public int hashCode() {
        return this.getType().hashCode();
    }

    public String toString() {
        return String.format("ModuleFeature[%s]", this.getType());
    }
}
