/*
 * Abstract customer package over a Config node: the id and the installed-by-default and
 * enabled-by-default flags are read through S.CustomerPackage keys, the flags via getBool, and
 * other CustomerPackage methods are left to subclasses.
 */
package com.dorsavia.psrv.repo.impl;

import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.psrv.repo.CustomerPackage;

public abstract class CfgCustomerPackage implements CustomerPackage, S.CustomerPackage {

    private final Config cfg;

    public CfgCustomerPackage(Config cfg) {
        this.cfg = cfg;
    }

    @Override
    public String getId() {
        return ID.get(cfg);
    }

    @Override
    public boolean isInstalledByDefault() {
        return IS_INSTALLED_BY_DEFAULT.getBool(cfg);
    }

    @Override
    public boolean isEnabledByDefault() {
        return IS_ENABLED_BY_DEFAULT.getBool(cfg);
    }

    @Override
    public Config asConfig() {
        return cfg;
    }
}
