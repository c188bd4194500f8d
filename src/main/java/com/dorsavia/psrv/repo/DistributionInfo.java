/*
 * Describes a distribution with its published versions and releases. It covers metadata getters
 * and setters, lookup, publication and deletion of versions, and creation, update, forking and
 * deletion of releases. The one-argument getRelease and getVersion pass true to the two-argument
 * forms, which decide what happens on a missing entry.
 */
package com.dorsavia.psrv.repo;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.dorsavia.fmk2.util.cfg.Config;

import java.io.File;
import java.util.Collection;
import java.util.List;

public interface DistributionInfo {
    /**
     * Returns the distribution <em>&lt;id&gt;</em>.
     *
     * @return id
     */
    String getId();

    /**
     * Returns the name.
     *
     * @return name
     */
    String getName();

    /**
     * Returns the description.
     *
     * @return description
     */
    String getDescription();


    /**
     * Distribution objects stay out of JSON; clients get only the version strings, under
     * "versions".
     */
    @JsonIgnore
    Collection<Distribution> getVersions();

    @JsonProperty("versions")
    Collection<String> getVersionStrings();

    @JsonIgnore
    Collection<String> getVersionStringsUnsorted();

    List<String> getReleaseNames();

    String getVariantOrgPattern();

    default Release getRelease(String version) {
        return getRelease(version, true);
    }

    Release getRelease(String version, boolean required);

    String toXML();

    Config asConfig();

    Distribution publishVersion(DistribClone distribClone, String version);

    /**
     * Returns the distribution definition of the requested version.
     *
     * @param version the version to find
     * @return definition or exception
     */
    default Distribution getVersion(String version) {
        return getVersion(version, true);
    }

    Distribution getVersion(String version, boolean required);

    boolean hasVersion(String version);

    void deleteVersion(String version);

    void setDescription(String description);

    void setName(String name);

    void save() throws Exception;

    @JsonIgnore
    Distribution getLatestVersion();

    @JsonIgnore
    default String getLatestVersionString() {
        // Returns the latest version only if getVersionStrings lists it first. On an empty
        // collection, iterator().next() throws NoSuchElementException instead of returning null.
        return getVersionStrings().iterator().next();
    }

    Release createRelease(Config config);

    List<Release> getReleases();

    void updateRelease(Release release);

    void deleteRelease(Release release);

    Release getOrCreateRelease(String name);

    @JsonIgnore
    File getDir();

    Release forkRelease(Release fork, String originalReleaseName);
}
