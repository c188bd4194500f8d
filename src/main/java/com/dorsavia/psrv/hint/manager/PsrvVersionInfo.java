/*
 * Holds a current version and a list of versions in public fields, with a no-argument constructor
 * marked for Jackson to create the object before filling the fields.
 */
package com.dorsavia.psrv.hint.manager;

import com.fasterxml.jackson.annotation.JsonCreator;

import java.util.Collections;
import java.util.List;

public class PsrvVersionInfo {
  public String currentVersion;
  /**
   * Defaults to an empty list, so input that has no versions leaves an empty list rather than
   * null.
   */
  public List<String> versions = Collections.emptyList();

  @JsonCreator
  public PsrvVersionInfo() {
    // empty
  }

  public PsrvVersionInfo(String currentVersion, List<String> versions) {
    this.currentVersion = currentVersion;
    this.versions = versions;
  }
}
