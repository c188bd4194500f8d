/*
 * Read model of an environment macro: an id, description and script, an audit flag serialized as
 * "audit", one required permission and a set of granted ones. Its directory is kept out of JSON.
 */
package com.dorsavia.psrv.repo;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.dorsavia.fmk2.util.cfg.Config;

import java.io.File;
import java.util.Set;

public interface EnvMacro {
    String getId();

    String getDescription();

    @JsonProperty("audit")
    boolean mustAudit();

    String getScript();

    String getRequiredPermission();

    Set<String> getGrantedPermissions();

    String toXML();

    Config asConfig();

    @JsonIgnore
    File getDir();
}
