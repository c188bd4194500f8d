/*
 * Describes a named variant of a distribution: the packages it relates to, the version locks it
 * imposes and its package rules. It also gives map views of locks and rules, and a test for
 * whether a given customer distribution includes the variant.
 */
package com.dorsavia.psrv.repo;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.dorsavia.fmk2.util.cfg.Config;

import java.util.Collection;
import java.util.Map;
import java.util.stream.Collectors;

public interface Variant {
    String getName();

    String getDescription();

    Collection<String> getRelatedPackages();

    @JsonIgnore
    default boolean isEmpty() {
        return getVersionLocks().isEmpty();
    }

    Collection<VersionLock> getVersionLocks();

    Collection<PackageRule> getPackageRules();

    @JsonIgnore
    default Map<String, VersionLock> getVersionLockMap() {
        return getVersionLocks().stream().collect(Collectors.toMap(VersionLock::getOrg, vl -> vl, (l1, l2) -> l2));
    }

    @JsonIgnore
    default Map<String, PackageRule> getPackageRulesMap() {
        return getPackageRules().stream().collect(Collectors.toMap(PackageRule::getPackageId, vl -> vl, (l1, l2) -> l2));
    }

    String toXML();

    Config asConfig();

    /**
     * An empty related-package list means the variant applies to every distribution. Otherwise,
     * one shared package id is enough.
     */
    default boolean isIncluded(CustomerDistrib distrib){
        Collection<String> pkg = getRelatedPackages();
        if(pkg.isEmpty()){
            return true;
        } else {
            for(String p : distrib.getPackageIds()){
                if(pkg.contains(p)){
                    return true;
                }
            }
            return false;
        }
    }
}
