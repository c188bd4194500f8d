/*
 * Exposes an org's repository settings by reading each property from the wrapped Config through
 * the key constants inherited from CH.OrgInfo, so each getter reflects the Config's current values
 * rather than a copy taken at construction.
 */
package com.dorsavia.changes.impl;

import com.dorsavia.changes.CH;
import com.dorsavia.changes.OrgInfo;
import com.dorsavia.fmk2.util.cfg.Config;

import java.io.File;

public class CfgOrgInfo implements OrgInfo, CH.OrgInfo {
    protected Config cfg;

    public CfgOrgInfo(Config cfg) {this.cfg = cfg;}

    @Override public ServerType getServerType() {return SERVER_TYPE.get(cfg);}
    @Override public String getOrg() {return ORG.get(cfg);}
    @Override public String getName() {return NAME.get(cfg);}
    @Override public String getServerUrl() {return SERVER_URL.get(cfg);}
    @Override public String getPath() {return PATH.get(cfg);}
    @Override public String getProjectId() {return PROJECT_ID.get(cfg);}
    @Override public String getGroup() {return GROUP.get(cfg);}

    @Override public String toXML() { return cfg.toXML("OrgInfo"); }
    @Override public Config asConfig() { return cfg; }
    /**
     * Always null here, since a bare Config carries no location; FSOrgInfo overrides this with a
     * directory.
     */
    @Override public File getDir() { return null; }

    @Override
    public String toString() {
        return "OrgInfo-" + getOrg();
    }
}
