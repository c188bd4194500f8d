/*
 * Named group of processes within an Environment, with a package id, current and previous version,
 * description and install properties, and save to persist them.
 */
package com.dorsavia.psrv.repo;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.dorsavia.fmk2.util.cfg.Config;

import java.io.File;

import org.jetbrains.annotations.NotNull;

public interface ProcessGroup extends HasProcesses, Copyable<ProcessGroup> {

    default String getUrl() {
        // REST path built from the id; for example, id "batch" gives /api/env/group/batch.
        return "/api/env/group/" + getId();
    }

    /**
     * id of this process group
     *
     * @return id
     */
    String getId();

    boolean isEnabled();

    String getPackageId();

    String getDescription();

    String getVersion();

    String getPreviousVersion();

    void update(Config config);

    void setVersion(String version);

    void setPreviousVersion(String version);

    void setDescription(String v);

    void save();

    String toXML();

    @JsonIgnore
    Environment getEnvironment();

    void setPackageId(String id);

    Config asConfig();

    @JsonIgnore
    File getDir();

    void setInstallProps(Config config);

    /**
     * Annotated NotNull, so callers may read the install properties without a null check.
     */
    @NotNull Config getInstallProps();
}
