/*
 * Holds editable clones of distributions and packages, keyed by name. Distributions and packages
 * each follow the same lifecycle of new or edit, get, update from a Config and delete. Packages
 * can also be looked up by package id and published into a VersionedPackage. clear drops the
 * workspace state and may fail with IOException.
 */
package com.dorsavia.psrv.repo;

import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.evt.FireListEventsTrait;

import java.io.IOException;
import java.util.Collection;
import java.util.Optional;

public interface Workspace extends FireListEventsTrait {

    Collection<DistribClone> getEditedDistributions();

    DistribClone editDistribution(DistributionInfo distributionInfo, String version);

    DistribClone editInstalledDistribution(Distribution distribution);

    DistribClone newDistribution(String name);

    DistribClone deleteDistribClone(String name);

    DistribClone getEditedDistribution(String name);

    DistribClone updateDistribClone(String name, Config config);

    /* pkgs */

    Collection<PackageClone> getEditedPackages();

    PackageClone getPackageClone(String name);

    PackageClone editPackage(RepoPackage pkg);

    PackageClone editPackage(String packageName, String version);

    PackageClone newPackage(String name);

    PackageClone deletePackageClone(String name);

    PackageClone getEditedPackage(String name);

    PackageClone updatePackageClone(String name, Config config);

    /**
     * Returns any matching clone, or null if none matches. A null packageId throws
     * NullPointerException once at least one clone is present.
     */
    default PackageClone getPackageCloneByPackageId(String packageId){
        Optional<PackageClone> any = getEditedPackages()
                .stream()
                .filter(c -> packageId.equals(c.getPackageId()))
                .findAny();
        return any.orElse(null);
    }

    VersionedPackage publishPackage(PackageClone clone, String version, String comment) throws Exception;

    void clear() throws IOException;
}
