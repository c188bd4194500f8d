/*
 * Exposes only the package rules and version locks of a wrapped Distribution, and each call goes
 * straight to it.
 */
package com.dorsavia.psrv.repo;

import java.util.Collection;

/**
 * wrapper class returning only the actual installation rules.
 */
public class PreviousDistrib {

    private Distribution dist;

    public PreviousDistrib(Distribution dist) {
        this.dist = dist;
    }

    public Collection<PackageRule> getPackageRules() {
        return dist.getPackageRules();
    }


    public Collection<VersionLock> getVersionLocks() {
        return dist.getVersionLocks();
    }
}
