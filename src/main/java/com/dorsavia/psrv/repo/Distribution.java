package com.dorsavia.psrv.repo;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.launchutils.CheckSumUtil;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.psrv.api.Dependency;
import com.dorsavia.psrv.repo.impl.S;

import java.io.File;
import java.util.Collection;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * A single versioned distribution definition with its packages, computed dependencies and storage
 * location.
 */
public interface Distribution extends DistribContents, Copyable<Distribution> {
    static final Log __log = Logging.get(Distribution.class);

    /**
     * Returns the distribution repository.
     *
     * @return the repository or <code>null</code>, if not set
     */
    @JsonIgnore
    Repository getRepository();

    /**
     * Returns the distribution <em>&lt;id:version&gt;</em>.
     *
     * @return distribution identifier
     */
    String getDistributionId();

    /**
     * Returns this distribution's release type.
     *
     * @return a non-<code>null</code> release type
     */
    ReleaseType getType();

    /**
     * Returns the distribution ID.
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

    @JsonProperty("isVariant")
    boolean isVariant();


    Collection<VersionedPackage> getPackages();

    VersionedPackage getPackage(String packageId);

    /**
     * These may return null. DistConflictComputer filters out null results.
     */
    ComputedDeps getComputedDeps(VersionedModule module);
    ComputedDeps getComputedDeps(ModuleInstance instance);
    ComputedDeps getComputedDeps(Process process);

    void setComputedDeps(VersionedModule module, Collection<Dependency> deps);
    void setComputedDeps(Process process, Collection<Dependency> deps);

    @JsonIgnore
    default String getHash() {
        // The hash depends only on version locks, not on package rules. Each lock becomes
        // org:name:version, with J added when jar-level, e.g. "a:b:1.0J". Sorting makes the hash
        // independent of lock order.
        return CheckSumUtil.computeSHA1(getVersionLocks().stream()
                .map(vl -> vl.getOrg() + ":" + vl.getName() + ":" + vl.getVersion() + (vl.isJarLevel() ? "J" : ""))
                .sorted()
                .collect(Collectors.joining("\n")));
    }

    @JsonIgnore
    File getDir();

    /**
     * Gets the distribution file that contains the configuration.
     *
     * @return the file
     */
    @JsonIgnore
    File getFile();

    void deleteComputedDeps();

    /**
     * Returns the version as string.
     *
     * @return the version string
     */
    @JsonIgnore
    default String getSafeVersion() {
        // When no version is set, falls back to the ORIG_VERSION setting read from the config.
        String version = getVersion();
        if (version != null)
            return version;
        return S.Distribution.ORIG_VERSION.get(asConfig());
    }

    @JsonIgnore
    Map<String, Config> getMarketSupport(Environment environment);

    void save();
}
