/*
 * Abstract customer module instance over a Config node, exposing only the KEY value and the node
 * itself; the remaining CustomerModuleInstance methods are left to subclasses.
 */
package com.dorsavia.psrv.repo.impl;

import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.psrv.repo.CustomerModuleInstance;

public abstract class CfgCustomerModuleInstance implements CustomerModuleInstance, S.CustomerModuleInstance {

    private final Config cfg;

    public CfgCustomerModuleInstance(Config cfg) {
        this.cfg = cfg;
    }

    @Override
    public String getKey() {
        return KEY.get(cfg);
    }

    @Override
    public Config asConfig() {
        return cfg;
    }
}
