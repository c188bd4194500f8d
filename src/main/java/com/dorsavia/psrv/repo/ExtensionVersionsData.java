/*
 * Jackson-bound holder for the version of an extension that is currently active.
 */
package com.dorsavia.psrv.repo;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Any "versions" property is ignored during JSON binding, so only activeVersion is read or
 * written.
 */
@JsonIgnoreProperties("versions")
public class ExtensionVersionsData {

    public String getActiveVersion() {return activeVersion;}
    public void setActiveVersion(String version) {this.activeVersion=version;}

    private String activeVersion;

    @JsonCreator
    public ExtensionVersionsData(@JsonProperty("activeVersion") String activeVersion) {
        this.activeVersion=activeVersion;
    }
}
