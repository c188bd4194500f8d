/*
 * Contract for a module dependency named by org, name and revision, serialized to JSON under the
 * short keys org, name, rev and conf. The static helpers build one from an "org:name:rev" string.
 */
package com.dorsavia.psrv.api;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.util.Configs;
import com.dorsavia.psrv.api.impl.CfgDependency;

public interface Dependency {
  @JsonProperty("org")
  String getOrg();

  @JsonProperty("name")
  String getName();

  @JsonProperty("rev")
  String getRevision();

  @JsonProperty("conf")
  String getConf();

  @JsonIgnore
  String toShortHandString();

  @JsonIgnore
  String getPath();

  @JsonIgnore
  Config asConfig();

  void validate();

  @JsonIgnore
  boolean isValid();

  @JsonIgnore
  String getEnclosingModule();

  int compareTo(Dependency other);

  /**
   * Wraps the parsed org, name and rev config in a CfgDependency; bad input throws
   * IllegalArgumentException before anything is built.
   */
  static Dependency split(String dep) {
    return new CfgDependency(splitIvyDep(dep));
  }

  static Config splitIvyDep(String dep) {
    // Exactly three parts are required: "a:b:c" and "a::c" pass, while "a:b", "a:b:c:d" and "a:b:"
    // throw, since split drops trailing empty parts.
    String[] tok = dep.split(":");
    if (tok.length != 3) {
      throw new IllegalArgumentException("Invalid format. Expecting org:name:rev, got " + dep);
    }
    return Configs.create("org", tok[0], "name", tok[1], "rev", tok[2]);
  }
}
