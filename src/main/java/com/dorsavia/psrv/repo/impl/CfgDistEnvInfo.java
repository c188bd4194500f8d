/*
 * Reads a distribution environment's name and revision as plain strings from the "name" and
 * "revision" entries of its Config node.
 */
package com.dorsavia.psrv.repo.impl;

import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.psrv.repo.DistEnvInfo;

public class CfgDistEnvInfo implements DistEnvInfo {
    private Config cfg;

    public CfgDistEnvInfo(Config cfg) {
        this.cfg = cfg;
    }

    @Override
    public String getName() {
        return cfg.getString("name");
    }

    @Override
    public String getRevision() {
        return cfg.getString("revision");
    }
}
