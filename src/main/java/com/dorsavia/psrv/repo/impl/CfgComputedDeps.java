/*
 * Reads a computed dependency set from a Config node: the "hash" string, plus every "dep" child
 * node wrapped as a CfgDependency by the config's getNodesAs.
 */
package com.dorsavia.psrv.repo.impl;

import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.psrv.api.Dependency;
import com.dorsavia.psrv.api.impl.CfgDependency;
import com.dorsavia.psrv.repo.ComputedDeps;

import java.util.Collection;

public class CfgComputedDeps implements ComputedDeps {

    private final Config cfg;

    public CfgComputedDeps(Config cfg) {
        this.cfg = cfg;
    }

    @Override
    public String getHash() {
        return cfg.getString("hash");
    }

    @Override
    public Collection<Dependency> getDeps() {
        return cfg.getNodesAs("dep", CfgDependency.class);
    }
}
