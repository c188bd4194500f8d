/*
 * Pins a version for an org and name, optionally scoped to a package id. Its Jackson annotations
 * omit default values such as false or null from JSON. setVersion is its only mutator.
 */
package com.dorsavia.psrv.repo;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.dorsavia.fmk2.util.cfg.Config;

public interface VersionLock {

    @JsonProperty("isJarLevel")
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    boolean isJarLevel();

    @JsonProperty("isModified")
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    boolean isModified();

    String getOrg();

    String getVersion();

    String getName();

    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    String getPackageId();

    void setVersion(String version);

    Config asConfig();
}
