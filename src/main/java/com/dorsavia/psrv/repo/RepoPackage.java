package com.dorsavia.psrv.repo;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.dorsavia.fmk2.util.cfg.Config;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

public interface RepoPackage {

    String getId();

    String getName();

    String getCategory();

    @JsonInclude
    Set<String> getTags();

    /**
     * lists all version of this package
     *
     * @return collection of versions
     */
    Collection<String> getVersions();

    String toXML();

    VersionedPackage publishVersion(PackageClone clone, String publishedVersion, String notes) throws Exception;

    /**
     * provides access to a specific version of this package
     *
     * @param version to look for
     * @param fail    if true, throw a RuntimeException, if the version is not found. If false, return <code>null</code>
     * @return <code>VersionedPackage</code> object representing the version
     */
    VersionedPackage getVersion(String version, boolean fail);

    default VersionedPackage getVersion(String version) {
        return getVersion(version, true);
    }


    void deleteVersion(String version) throws IOException;

    void setName(String name);

    /**
     * Treats the first entry of getVersions() as the latest, so implementations must list versions
     * newest first. A package with no versions gives null.
     */
    default String getLatestVersion() {
        Iterator<String> it = getVersions().iterator();
        return it.hasNext() ? it.next() : null;
    }

    /**
     * Uses the failing lookup, so a listed version that can't be loaded throws rather than
     * returning null.
     */
    default VersionedPackage getLatestPackage() {
        Iterator<String> it = getVersions().iterator();
        return it.hasNext() ? getVersion(it.next()) : null;
    }

    void update(VersionedPackage pkg, Config cfg);

    @JsonIgnore
    File getDir();

    Config asConfig();
}
