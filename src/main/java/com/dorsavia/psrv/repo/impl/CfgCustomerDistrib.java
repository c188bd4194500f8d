/*
 * Abstract customer distribution over a Config node. acceptsPackage is a membership test on
 * getPackageIds, which subclasses supply, so matching follows that collection's contains.
 */
package com.dorsavia.psrv.repo.impl;

import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.psrv.repo.CustomerDistrib;

public abstract class CfgCustomerDistrib implements CustomerDistrib, S.CustomerDistrib {

    private final Config cfg;

    public CfgCustomerDistrib(Config cfg) {
        this.cfg = cfg;
    }

    @Override
    public String getId() {
        return ID.get(cfg);
    }

    @Override
    public boolean acceptsPackage(String packageId) {
        return getPackageIds().contains(packageId);
    }

    @Override
    public Config asConfig() {
        return cfg;
    }
}
