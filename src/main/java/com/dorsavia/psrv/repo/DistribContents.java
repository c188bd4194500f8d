package com.dorsavia.psrv.repo;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.dorsavia.fmk2.util.cfg.Config;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Read side of a distribution's contents: package rules, version locks, resolvers and release
 * data.
 */
public interface DistribContents extends HasTickets, HasVariants {
    /**
     * Returns XML serialized representation of this element and its subelements.
     *
     * @return an XML String
     */
    String toXML();

    Config asConfig();

    String getReleaseNotes();

    int getRequiredPsrvVersion();

    Collection<PackageRule> getPackageRules();

    PackageRule getPackageRule(String optPackageName);

    Collection<VersionLock> getVersionLocks();

    VersionLock getVersionLock(String org);

    /**
     * Gets the locked version for an adapter's group name.
     *
     * @param groupId the adapter's group ID
     * @return the version string or <code>null</code>, if not locked for given group ID
     */
    String getLockedVersion(String groupId);

    Collection<String> getResolverIds();

    int[] getSupportedJdkVersions();

    int[] getWarnJdkVersions();

    @JsonIgnore
    default Map<String, VersionLock> getVersionLockMap(String packageId) {
        Collection<VersionLock> locks = getVersionLocks();
        // Twice the lock count as capacity keeps the map from resizing under the default load
        // factor.
        Map<String, VersionLock> res = new HashMap<>(2 * locks.size());
        for (VersionLock vl : locks) {
            // A lock without a package ID applies to every package, and a null packageId takes all
            // locks. For a repeated org, the later lock in getVersionLocks order wins.
            if (packageId != null && vl.getPackageId() != null && !packageId.equals(vl.getPackageId()))
                continue;

            res.put(vl.getOrg(), vl);
        }

        return res;
    }

    @JsonIgnore
    default Map<String, VersionLock> getVersionLockMap() {
        // Duplicate orgs keep the last lock. Unlike the per-package form, package IDs are ignored
        // here.
        return getVersionLocks().stream().collect(Collectors.toMap(VersionLock::getOrg, vl -> vl, (l1, l2) -> l2));
    }

    @JsonIgnore
    default Map<String, PackageRule> getPackageRulesMap() {
        // Duplicate package IDs keep the last rule.
        return getPackageRules().stream().collect(Collectors.toMap(PackageRule::getPackageId, vl -> vl, (l1, l2) -> l2));
    }

    /**
     * Returns the current release name.
     *
     * @return a release name
     */
    String getRelease();

    /**
     * A version if any (e.g. v2.3).
     *
     * @return a version string
     */
    String getVersion();
}
