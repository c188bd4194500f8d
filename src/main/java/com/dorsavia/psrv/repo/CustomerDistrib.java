/*
 * Describes a customer's distribution: which packages it accepts, which jars were delivered, and
 * its releases keyed by version string.
 */
package com.dorsavia.psrv.repo;

import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.psrv.api.Dependency;

import java.util.Collection;

public interface CustomerDistrib {
    String getId();

    Collection<String> getPackageIds();

    void selectPackage(String packageId);

    void deselectPackage(String packageId);

    boolean acceptsPackage(String packageId);

    boolean jarWasAlreadyDelivered(Dependency dep);

    void markJarAsDelivered(Dependency dep);

    void resetDeliveredJars();

    Config toDistribution(Distribution dis);

    Collection<ServicePackInfo> getReleases();

    Config asConfig();

    ServicePackInfo addRelease(String version, Config cfg);

    ServicePackInfo getRelease(String version, boolean required);

    /**
     * Looks the release up without requiring it. A missing release is created from cfg through
     * addRelease, and an existing one is updated through updateAndSave; either way the release is
     * returned.
     */
    default ServicePackInfo addOrUpdateRelease(String version, Config cfg) {
        ServicePackInfo pack = getRelease(version, false);
        if (pack == null) {
            pack = addRelease(version, cfg);
        } else {
            pack.updateAndSave(cfg);
        }
        return pack;
    }

    /**
     * Passes required=true to the two-argument lookup.
     */
    default ServicePackInfo getRelease(String version) {
        return getRelease(version, true);
    }

    ServicePackInfo deleteRelease(String version);

    void updateRelease(ServicePackInfo release);

    String getPreviousVersion(String version);
}
