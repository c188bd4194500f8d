/*
 * Package rule read from a Config, pairing a package id and version with flags for default
 * installation, requirement and deletion. The second constructor builds a config holding only the
 * id and version. Equality and hashing use the whole config.
 */
package com.dorsavia.psrv.repo.impl;

import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.util.Configs;
import com.dorsavia.psrv.repo.PackageRule;

import java.util.Objects;

public class CfgPackageRule implements PackageRule {
    private final Config cfg;

    public CfgPackageRule(Config cfg) {
        this.cfg = cfg;
    }

    public CfgPackageRule(String packageId, String version) {
        // The remaining flags stay unset, so their getters return whatever the properties yield
        // for a missing value.
        this(Configs.create(S.PackageRule.PACKAGE_ID, packageId, S.PackageRule.VERSION, version));
    }

    @Override public String getPackageId() { return S.PackageRule.PACKAGE_ID.get(cfg); }

    @Override
    public String getVersion() { return S.PackageRule.VERSION.get(cfg); }

    @Override
    public boolean isInstalledByDefault() {
        return S.PackageRule.INSTALLED_BY_DEFAULT.get(cfg);
    }

    @Override
    public boolean isRequired() {
        return S.PackageRule.REQUIRED.getBool(cfg);
    }

    @Override
    public boolean isOneRequired() {
        return S.PackageRule.ONE_REQUIRED.getBool(cfg);
    }

    @Override
    public String getPackageClass() {
        return S.PackageRule.PACKAGE_CLASS.get(cfg);
    }

    @Override
    public boolean isModified() {
        return S.PackageRule.IS_MODIFIED.getBool(cfg);
    }

    @Override
    public boolean isDelete() {
        // IS_DELETE comes from the variant's packageRule schema, unlike the other flags, which use
        // S.PackageRule.
        return S.Variant.packageRule.IS_DELETE.getBool(cfg);
    }

    @Override
    public Config asConfig() { return cfg; }

    @Override
    public boolean equals(Object o) {
    	if (this == o) return true;
    	if (o == null || getClass() != o.getClass()) return false;
    	CfgPackageRule that = (CfgPackageRule) o;
    	// Two rules with the same id and version but different flags are unequal, though toString
    	// prints the same "id:version" text for both.
    	return cfg.equals(that.cfg);
    }

    @Override
    public int hashCode() { return Objects.hash(cfg);
    }

    @Override
    public String toString() { return getPackageId() + ":" + getVersion();
    }
}
