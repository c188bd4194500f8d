/*
 * Contract for a module identified by org, name and version, describing its adapter and defaults,
 * config and publish schemas, features, targets, resources and directory on disk. The default
 * extractPublishSchema derives the published schema from a publishConfig node, and reports unknown
 * names through the shared __log.
 */
package com.dorsavia.psrv.api;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.dorsavia.fmk2.config.util.ConfigSerializer;
import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.Property;
import com.dorsavia.fmk2.util.cfg.Schema;
import com.dorsavia.fmk2.util.cfg.SchemaImpl;
import com.dorsavia.fmk2.util.cfg.Schemas;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.soa.resfind.ResourceInfo;

import java.io.File;
import java.util.Collection;

public interface VersionedModule0 {
  String getOrg();

  String getName();

  @JsonProperty("rev")
  String getVersion();

  @JsonInclude(JsonInclude.Include.NON_NULL)
  Dependency getAdapter();

  @JsonSerialize(using = ConfigSerializer.class)
  Config getAdapterDefaults();

  String getConfigBuilderClass();

  Schema getSchema();

  Collection<ModuleFeature> getFeatures();

  boolean isPlugin();

  /**
   * Defaults to false; an implementation must override it to allow configuration in a target.
   */
  default boolean isConfigurableInTarget() {
    return false;
  }

  @Deprecated
  Collection<ModuleFeature> getTargets();

  Collection<ModuleTarget> getModuleTargets();

  boolean isHotBackup();

  Config asConfig();

  Schema getPublishSchema();

  @JsonIgnore
  File getDir();

  /**
   * Interface fields are static and final, so this one logger is shared by all implementations.
   */
  Log __log = Logging.get(VersionedModule0.class);

  default Schema extractPublishSchema(Config cfg) {
    // Returns null when cfg has no publishConfig node, and the whole module schema when publishAll
    // is set.
    Config node = cfg.getNode("publishConfig", false);
    if (node != null) {
      if (node.getBoolean("publishAll")) {
        return getSchema();
      }
      Schema schema = getSchema();
      // For each property parsed from the node, the module schema's property of the same name is
      // added to the result; names absent from the module schema are only logged at debug level,
      // e.g. listing a and zz when only a exists adds a and logs zz.
      SchemaImpl res = (SchemaImpl)Schemas.parse(node);
      for (Property<?> p : res.getProperties()) {
        Property<?> orig = schema.get(p.getName(), false);
        if (orig != null) {
          res.addProperty(orig);
        }
        else {
          __log.debug("Unknown property found in %s <publishConfig> : %s", getName(), p.getName());
        }
      }
      return res;
    }
    return null;
  }

  @JsonIgnore
  Dependency asDependency();

  @JsonIgnore
  Collection<ResourceInfo> getResources();
}
