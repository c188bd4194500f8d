/*
 * Describes one published version of a package, including its identity, metadata, requirements,
 * schemas and module instances. Its default methods search the instance and process streams by key
 * or container id. isDev flags development builds either from the version string or from an
 * instance's dependency revision. __log is shared by all implementations for errors raised in
 * those defaults.
 */
package com.dorsavia.psrv.repo;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.Schema;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;

import java.io.File;
import java.util.Collection;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

@JsonInclude(JsonInclude.Include.NON_DEFAULT)
public interface VersionedPackage extends HasProcesses, HasModuleInstance<RepoInstance> {

    Log __log = Logging.get(VersionedPackage.class);

    default Stream<? extends ModuleInstance> streamInstanceModels() {
        return getModuleInstances().stream();
    }

    @JsonIgnore
    File getDir();

    String getPackageId();

    String getId();

    String getGroupIdPrefix();

    String getName();

    String getDescription();

    String getCategory();

    String getVersion();

    long getPublicationTime();

    int getMaxInstances();

    String getReleaseNotes();

    String toXML();

    /**
     * Throws NullPointerException with a message on a null key. Returns the first instance whose
     * key matches, or null when none does.
     */
    default RepoInstance getInstanceByKey(String key) {
        Objects.requireNonNull(key, "No key specified");
        Optional<RepoInstance> res = streamModuleInstances().filter(i -> key.equals(i.getKey())).findFirst();
        return res.orElse(null);
    }

    /**
     * Follows the same rules as getInstanceByKey, but searches processes.
     */
    default Process getProcessByKey(String key) {
        Objects.requireNonNull(key, "No key specified");
        Optional<Process> res = streamProcesses().filter(i -> key.equals(i.getKey())).findFirst();
        return res.orElse(null);
    }

    /**
     * Never returns null. A container with no instances yields an empty list.
     */
    default Collection<RepoInstance> getInstances(String containerId) {
        Objects.requireNonNull(containerId, "No containerId specified");
        return streamModuleInstances().filter(i -> containerId.equals(i.getContainerId()))
                .collect(Collectors.toList());
    }

    @JsonIgnore
    default boolean isDev() {
        try {
            return getVersion().contains("-") ||
                    streamInstanceModels().anyMatch(mi -> mi.getModuleDependency().getRevision().contains("dev"));
        } catch (Exception e) {
            __log.error(e);
            return true;
        }
    }

    Config asConfig();

    Schema getEnvSchema();

    Schema getInstallSchema();

    @JsonProperty("isDeprecated")
    boolean isDeprecated();

    String[] getRequires();

    String[] getRecommends();

    String getPackageClass();

    Collection<RepoInstance> getModuleInstances(Distribution distribution);

    Collection<RepoInstance> getModuleInstances(Distribution distribution, String variantId);

    @JsonIgnore
    File getFile();
}
