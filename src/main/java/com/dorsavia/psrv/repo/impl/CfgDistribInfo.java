/*
 * Abstract distribution descriptor over a Config node. It reads and writes id, name, description
 * and variant org pattern through S.DistribInfo keys and serializes under a "distribInfo" root.
 * Release lookup and creation are left to subclasses, and getOrCreateRelease combines the two.
 */
package com.dorsavia.psrv.repo.impl;

import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.util.Configs;
import com.dorsavia.psrv.repo.DistributionInfo;
import com.dorsavia.psrv.repo.Release;

public abstract class CfgDistribInfo extends OnSaveTool<CfgDistribInfo> implements DistributionInfo, S.DistribInfo {

    protected final Config cfg;

    public CfgDistribInfo(Config cfg) {
        this.cfg = cfg;
    }

    @Override
    public String getId() {
        return ID.get(cfg);
    }

    @Override
    public String getName() {
        return NAME.get(cfg);
    }

    @Override
    public String getDescription() {
        return DESCRIPTION.get(cfg);
    }

    @Override
    public String getVariantOrgPattern() {
        return VARIANT_ORG_PATTERN.get(cfg);
    }

    @Override
    public String toXML() {
        return cfg.toXML("distribInfo");
    }

    @Override
    public void setDescription(String description) {
        DESCRIPTION.set(cfg, description);
    }

    @Override
    public void setName(String name) {
        NAME.set(cfg, name);
    }

    @Override
    public Config asConfig() {
        return cfg;
    }

    @Override
    public Release getOrCreateRelease(String releaseVersion) {
        // A non-strict lookup runs first, and only a null result creates a release from a fresh
        // config holding just the version, so repeated calls with the same version reuse the
        // existing release.
        Release rel = getRelease(releaseVersion, false);
        return rel != null ? rel : createRelease(Configs.create(S.Release.VERSION, releaseVersion));
    }

}
