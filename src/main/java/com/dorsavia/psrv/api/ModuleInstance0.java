/*
 * Contract for one configured instance of a versioned module placed in a container, giving its
 * main and adapter configuration, schema, versions and dependencies. Both Config getters serialize
 * through ConfigSerializer, and the module dependency appears in JSON as module.
 */
package com.dorsavia.psrv.api;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.dorsavia.fmk2.config.util.ConfigSerializer;
import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.Schema;
import com.dorsavia.psrv.api.impl.CfgDependency;

public interface ModuleInstance0 {
  String getId();

  String getName();

  void setName(String name, boolean restart);

  /**
   * Renaming without the flag passes restart as true.
   */
  default void setName(String name) {
    setName(name, true);
  }

  @JsonSerialize(using = ConfigSerializer.class)
  Config getConfig();

  @JsonSerialize(using = ConfigSerializer.class)
  Config getAdapterConfig();

  String getContainerId();

  void setContainerId(String containerId);

  void setModuleVersion(String version);

  void setAdapterVersion(String version);

  String toXML();

  Schema getSchema();

  Config asConfig();

  void update(Config xml);

  @JsonIgnore
  VersionedModule0 getVersionedModule();

  VersionedModule0 getAdapterModule();

  @JsonProperty("module")
  Dependency getModuleDependency();

  default Dependency getAdapterDependency() {
    // Starts from the versioned module's adapter dependency and sets its revision to this
    // instance's adapter version when both exist; returns null when there is no versioned module
    // or it declares no adapter.
    VersionedModule0 vm  = getVersionedModule();
    if(vm == null) {
      return null;
    }
    Dependency       dep = vm.getAdapter();
    String rev           = getAdapterVersion();
    // The cast throws ClassCastException if the adapter is any Dependency other than a
    // CfgDependency.
    if(rev != null && dep != null) {
      ((CfgDependency)dep).setRev(rev);
    }
    return dep;
  }

  String getAdapterVersion();
}
