/*
 * Presents a package variant (name, description, related packages, version locks and package
 * rules) over its configuration tree. Version locks and package rules are read and added through
 * `VersionLockUtil` and `PackageRuleUtil` against this same tree.
 */
package com.dorsavia.psrv.repo.impl;

import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.psrv.repo.PackageRule;
import com.dorsavia.psrv.repo.Variant;
import com.dorsavia.psrv.repo.VersionLock;

import java.util.Collection;

public class CfgVariant implements Variant, S.Variant {
    private final Config cfg;

    public CfgVariant(final Config cfg) {
        this.cfg = cfg;
    }

    @Override
    public String getName() {
        return NAME.get(this.cfg);
    }

    @Override
    public String getDescription() {
        return DESCRIPTION.get(this.cfg);
    }

    @Override
    public Collection<String> getRelatedPackages() {
        // Related packages are returned as a set, so repeated entries appear once.
        return RELATED_PACKAGES.getSet(this.cfg);
    }

    @Override
    public Collection<VersionLock> getVersionLocks() {
        return VersionLockUtil.getVersionLocks(this.cfg);
    }

    @Override
    public Collection<PackageRule> getPackageRules() {
        return PackageRuleUtil.getPackageRules(this.cfg);
    }

    @Override
    public String toXML() {
        return this.cfg.toXML("variant");
    }

    @Override
    public Config asConfig() {
        return this.cfg;
    }

    /**
     * Adds the lock as a node of this variant's tree; nothing is persisted here.
     */
    public void addVersionLock(final VersionLock lock) {
        VersionLockUtil.addVersionLock(lock, this.cfg);
    }

    public void addPackageRule(final PackageRule pkg) {
        PackageRuleUtil.addPackageRule(pkg, this.cfg);
    }
}
