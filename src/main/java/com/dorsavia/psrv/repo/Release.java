/*
 * Release line of a distribution, identified by a major.minor version, holding its builds as
 * Distribution objects along with change requests, variants and notes. Status, version locks and
 * package rules come from the latest build. Static helpers check version strings and reduce a full
 * version to its release.
 */
package com.dorsavia.psrv.repo;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.dorsavia.fmk2.util.cfg.Config;

import java.io.File;
import java.util.Collection;
import java.util.Collections;

public interface Release extends HasVariants, HasTickets, Copyable<Release> {

    static boolean isVersionValid(String version) {
        return version.matches("\\d+\\.\\d+(\\.\\d+)?");
    }

    static String extractRelease(String version) {
        // Keeps the first two numbers, so "3.12.4-RC1" becomes "3.12"; text before the digits
        // survives the replacement, so "v3.12.4" becomes "v3.12", fails the check and yields null.
        String res = version.replaceAll("(\\d+)\\.(\\d+).*", "$1.$2");

        return isVersionValid(res) ? res : null;
    }

    default String getUrl() {
        return "/api/distribution/release/" + getDistributionId() + "/" + getVersion();
    }

    String getVersion();

    String getDistributionId();

    default ReleaseStatus getStatus() {
        // A release with no builds is in development; otherwise the type of the latest build
        // decides.
        if (getVersionStrings().isEmpty())
            return ReleaseStatus.DEVELOPMENT;
        else
            return guessReleaseStatus(getLatestBuild());
    }

    String getNotes();

    String toXML();

    Config asConfig();

    @JsonIgnore
    Distribution getLatestBuild();

    default Collection<VersionLock> getVersionLocks() {
        try {
            // Any exception while reading the latest build, including a null build, gives an empty
            // collection instead of being thrown.
            return getLatestBuild().getVersionLocks();
        } catch (Exception ex) {
            return Collections.emptyList();
        }
    }

    default Collection<PackageRule> getPackageRules() {
        try {
            return getLatestBuild().getPackageRules();
        } catch (Exception ex) {
            return Collections.emptyList();
        }
    }

    Distribution getVersion(String versionString);

    @JsonIgnore
    Collection<Distribution> getVersions();

    Collection<String> getVersionStrings();

    @JsonIgnore
    File getDir();

    @JsonIgnore
    File getFile();

    boolean hasVersion(String version);

    Collection<ChangeRequest> getChangeRequests(boolean releaseBranchOnly);

    default Collection<ChangeRequest> getChangeRequests() {
        return getChangeRequests(true);
    }

    void deleteChangeRequest(String cmp);

    ChangeRequest addChangeRequest(DistribContents update, boolean keepTodos);

    void save();

    void appendReleaseNote(String notes);

    default ChangeRequest getChangeRequest(String crId) {
        return getChangeRequest(crId, true);
    }

    ChangeRequest getChangeRequest(String crId, boolean onReleaseBranch);

    ChangeRequest patchChangeRequest(String crId, Config update);

    static ReleaseStatus guessReleaseStatus(Distribution distribution) {

        // DEV, GA and RC map to DEVELOPMENT, RELEASED and RC; any other type throws
        // IllegalArgumentException.
        switch (distribution.getType()) {
            case DEV:
                return ReleaseStatus.DEVELOPMENT;
            case GA:
                return ReleaseStatus.RELEASED;
            case RC:
                return ReleaseStatus.RC;
            default:
                throw new IllegalArgumentException("Unexpected version type: " + distribution.getType());
        }
    }

    void addVariant(Variant variant);

}
