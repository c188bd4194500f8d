/*
 * Feature a versioned module declares, identified only by its type string, which ModuleTarget
 * compares.
 */
package com.dorsavia.psrv.api;

public interface ModuleFeature {
  String getType();
}
