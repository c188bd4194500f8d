/*
 * Extends the base versioned-module API with the category, description, file manager, Ivy
 * configurations, runtime flags (dev, agent, web app, exported system properties, Java agent), the
 * schedule, loggers, metadata and schemas. Jackson serializes metadata through ConfigSerializer.
 * The configurations, schedule and schemas are excluded from JSON.
 */
package com.dorsavia.psrv.repo;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.dorsavia.fmk2.config.util.ConfigSerializer;
import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.Schema;
import com.dorsavia.psrv.api.VersionedModule0;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Applies to every getter here, so false, zero and null values are left out of the JSON.
 */
@JsonInclude(JsonInclude.Include.NON_DEFAULT)
public interface VersionedModule extends VersionedModule0, HasComputedDeps, HasFileManager {
    String getCategory();

    String getDescription();

    @Override
    FileManager getFileManager();

    @JsonIgnore
    List<String> getIvyConfs();

    @JsonIgnore
    List<String> getExtraConfs();

    boolean isDev();

    String getLabel();

    boolean isAgent();

    boolean isExportSystemProperties();

    Set<String> getExportedSystemProperties();

    boolean isWebApp();

    String getJavaAgent();

    @JsonIgnore
    ScheduleInfo getScheduleInfo();

    Collection<LoggerDesc> getLoggers();

    @JsonSerialize(using=ConfigSerializer.class)
    Config getMetadata();

    @Override
    boolean isConfigurableInTarget();

    boolean isResolved();

    @JsonIgnore
    default boolean isUnresolved() {
        return !isResolved();
    }

    @Override
    @JsonIgnore
    Schema getSchema();

    @Override
    @JsonIgnore
    Schema getPublishSchema();
}
