/*
 * Presents a package descriptor stored in a Config through the VersionedPackage interface, reading
 * each field from cfg on every call. getId is an alias for the package id, toXML serializes the
 * whole cfg, and toString shows the id and version.
 */
package com.dorsavia.psrv.repo.impl;

import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.util.IndentUtil;
import com.dorsavia.psrv.repo.VersionedPackage;

public abstract class CfgVersionedPackage extends OnSaveTool<CfgVersionedPackage> implements VersionedPackage {
    /**
     * Not final, unlike the module variant; asConfig hands out this same object, so edits made
     * through it change what the getters return.
     */
    protected Config cfg;

    public CfgVersionedPackage(Config cfg) {
        this.cfg = cfg;
    }

    @Override
    public String getPackageId() {
        return S.VersionedPackage.PACKAGE_ID.get(cfg);
    }

    @Override
    public String getId() {
        return getPackageId();
    }

    @Override
    public String getGroupIdPrefix() {
        return S.VersionedPackage.GROUP_ID_PREFIX.get(cfg);
    }

    @Override
    public String getName() {
        return S.VersionedPackage.NAME.get(cfg);
    }

    @Override
    public String getDescription() {
        // Only the description passes through IndentUtil.dedent; every other string is returned
        // exactly as stored.
        return IndentUtil.dedent(S.VersionedPackage.DESCRIPTION.get(cfg));
    }

    @Override
    public String getCategory() {
        return S.VersionedPackage.CATEGORY.get(cfg);
    }

    @Override
    public long getPublicationTime() {
        // Primitive return, so whatever the schema getter yields for a missing value is unboxed
        // here.
        return S.VersionedPackage.PUBLICATION_TIME.get(cfg);
    }

    @Override
    public int getMaxInstances() {
        return S.VersionedPackage.MAX_INSTANCES.get(cfg);
    }

    @Override
    public String getReleaseNotes() {
        return S.VersionedPackage.RELEASE_NOTES.get(cfg);
    }

    @Override
    public String getVersion() {
        return S.VersionedPackage.VERSION.get(cfg);
    }

    @Override
    public Config asConfig() {
        return cfg;
    }

    @Override
    public boolean isDeprecated() {
        return S.VersionedPackage.IS_DEPRECATED.getBool(cfg);
    }

    @Override
    public String[] getRequires() {
        return S.VersionedPackage.REQUIRES.get(cfg);
    }

    @Override
    public String[] getRecommends() {
        return S.VersionedPackage.RECOMMENDS.get(cfg);
    }

    @Override
    public String getPackageClass() {
        return S.VersionedPackage.PACKAGE_CLASS.get(cfg);
    }

    @Override
    public String toXML() {
        // The whole cfg is serialized with versionedPackage passed as the name.
        return cfg.toXML("versionedPackage");
    }

    @Override
    public String toString() {
        return "VersionedPackage("
                + getPackageId()
                + "-"
                + getVersion()
                + ")";
    }
}
