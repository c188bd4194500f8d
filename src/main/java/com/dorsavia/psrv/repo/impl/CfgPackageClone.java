/*
 * Mutable package clone stored in a Config: the setters write single properties into the inherited
 * config, the id is read from the raw "id" key, and update merges a whole config into it.
 */
package com.dorsavia.psrv.repo.impl;

import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.psrv.repo.PackageClone;

public abstract class CfgPackageClone extends CfgVersionedPackage implements PackageClone , S.VersionedPackage {

	public CfgPackageClone(Config cfg) {
        super(cfg);
    }

	@Override public String getId() {
		return cfg.getString("id");
	}

    @Override
    public void setDescription(String description) {
        DESCRIPTION.set(cfg, description);
    }

    @Override
    public void setMaxInstances(int maxInstances) {
        MAX_INSTANCES.set(cfg, maxInstances);
    }

    @Override
    public void setPackageClass(String packageClass) {
        PACKAGE_CLASS.set(cfg, packageClass);
    }

    @Override
    public void setRecommends(String recommended) {
        RECOMMENDS.set(cfg, recommended);
    }

    @Override
    public void setRequires(String requires) {
        REQUIRES.set(cfg, requires);
    }

    @Override
    public void update(Config config) {
        // Writes the given config into the existing cfg object in place; nothing in this class
        // calls save afterwards.
        config.dumpInto(cfg);
    }
}
