/*
 * Editable copy of a package version that extends VersionedPackage with setters for description,
 * schemas, package class, requirements and instance limits. It also creates processes and module
 * or repo instances, deletes them by key, and uses save to persist the edits.
 */
package com.dorsavia.psrv.repo;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.Schema;

public interface PackageClone extends VersionedPackage {

    String getWorkDir();

    Process createProcess(ProcessType type, String id);

    Process createProcess(Config globalCfg);

    ModuleInstance createInstance(Config globalCfg, String moduleId);

    RepoInstance createInstance(Config cfg);

    @Override
    String getId();

    void setDescription(String d);

    void save();

    void update(Config atx);

    String getUrl();

    ModuleInstance deleteInstance(String key);

    Process deleteProcess(String key);

    void setMaxInstances(int maxInstances);

    void setEnvSchema(Schema s);

    void setInstallSchema(Schema s);

    void setPackageClass(String next);

    void setRequires(String next);

    void setRecommends(String next);

    @JsonProperty
    boolean isDevVersion();
}
