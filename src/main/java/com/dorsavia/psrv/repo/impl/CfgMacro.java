/*
 * Wraps a Config holding one environment macro and reads its id, description, audit flag, script
 * and permission fields from it on each call; toXML and asConfig hand back the same underlying
 * config.
 */
package com.dorsavia.psrv.repo.impl;

import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.psrv.repo.EnvMacro;

import java.io.File;
import java.util.Set;

public class CfgMacro implements EnvMacro {
    private final Config cfg;

    public CfgMacro(Config cfg) {
        this.cfg = cfg;
    }

    @Override public String getId() { return S.EnvMacro.ID.get(cfg); }

    @Override public String getDescription() {
        return S.EnvMacro.DESCRIPTION.get(cfg);
    }

    @Override public boolean mustAudit() { return S.EnvMacro.AUDIT.getBool(cfg); }

    @Override
    public String getScript() { return S.EnvMacro.SCRIPT.get(cfg); }

    /**
     * Granted permissions come back as a Set, so a permission listed twice in the config appears
     * once.
     */
    @Override public Set<String> getGrantedPermissions() {
        return S.EnvMacro.GRANTED_PERMISSIONS.getSet(cfg);
    }

    @Override public String getRequiredPermission() {
        return S.EnvMacro.REQUIRED_PERMISSION.get(cfg);
    }

    @Override public String toXML() {
        return cfg.toXML();
    }

    @Override public Config asConfig() {
        return cfg;
    }

    @Override
    public File getDir() {
        return null;
    }
}
