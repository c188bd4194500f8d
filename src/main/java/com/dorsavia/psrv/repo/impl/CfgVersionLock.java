/*
 * Represents a version pin for one artifact (org, name, version and flags) stored in a
 * configuration tree. Equality and hashing are delegated to the tree itself.
 */
package com.dorsavia.psrv.repo.impl;

import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.util.Configs;
import com.dorsavia.psrv.api.Dependency;
import com.dorsavia.psrv.repo.VersionLock;

import java.util.Objects;

public class CfgVersionLock implements VersionLock, S.VersionLock {
    private final Config cfg;

    public CfgVersionLock(Config cfg) {
        this.cfg = cfg;
    }

    /**
     * Maps the dependency's org, name and revision onto the lock's `ORG`, `NAME` and `VERSION`
     * fields. The jar-level and modified flags stay unset and read as false through `getBool`, and
     * the package id is left unset.
     */
    public CfgVersionLock(Dependency dep) {
        this(Configs.create(ORG, dep.getOrg(), NAME, dep.getName(), VERSION, dep.getRevision()));
    }

    @Override
    public boolean isJarLevel() {
        return S.VersionLock.IS_JAR_LEVEL.getBool(this.cfg);
    }

    @Override
    public boolean isModified() {
        return S.VersionLock.IS_MODIFIED.getBool(this.cfg);
    }

    @Override
    public String getName() {
        return S.VersionLock.NAME.get(this.cfg);
    }

    @Override
    public String getPackageId() {
        return S.VersionLock.PACKAGE_ID.get(this.cfg);
    }

    @Override
    public void setVersion(final String version) {
        S.VersionLock.VERSION.set(this.cfg, version);
    }

    @Override
    public Config asConfig() {
        return this.cfg;
    }

    @Override
    public String getOrg() {
        return S.VersionLock.ORG.get(this.cfg);
    }

    @Override
    public String getVersion() {
        return S.VersionLock.VERSION.get(this.cfg);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Only the exact same class compares equal, so a subclass instance never equals a
        // `CfgVersionLock` even with an equal tree.
        if (o == null || getClass() != o.getClass()) return false;
        CfgVersionLock that = (CfgVersionLock) o;
        return cfg.equals(that.cfg);
    }

    @Override
    public int hashCode() {
        // Hashes the tree alone, consistent with `equals`.
        return Objects.hash(cfg);
    }

    @Override
    public String toString() {
        // The name is not included: org "org.sample" at version "1.4" prints "org.sample:1.4".
        return getOrg()+":"+getVersion();
    }
}
