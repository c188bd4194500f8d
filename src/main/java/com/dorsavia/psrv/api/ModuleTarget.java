/*
 * Target a module can be plugged into, with plug defaults, excluded target types, and a
 * feature-based compatibility check.
 */
package com.dorsavia.psrv.api;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.dorsavia.fmk2.util.cfg.Config;

import java.util.Collection;

public interface ModuleTarget {
  String getType();

  boolean isPlugByDefault();

  @JsonIgnore
  boolean isPlugByFlagSet();

  Collection<String> getExcludedTargets();

  Config asConfig();

  /**
   * Compatible only if some feature has this target's type and none has an excluded type; e.g.
   * type X excluding Y: features {X} pass, {X, Y} and {Z} fail.
   */
  default boolean isCompatible(VersionedModule0 module) {
    Collection<ModuleFeature> features = module.getFeatures();
    if (features.stream().noneMatch(f -> f.getType().equals(getType()))) {
      return false;
    }
    for (String unless : getExcludedTargets()) {
      if (features.stream().anyMatch(f -> f.getType().equals(unless))) {
        return false;
      }
    }
    return true;
  }
}
