/*
 * A customer package with per-instance configs keyed by instance key, and flags for default
 * install and default enable.
 */
package com.dorsavia.psrv.repo;

import com.dorsavia.fmk2.util.cfg.Config;

import java.util.Map;

public interface CustomerPackage {
    String getId();

    Config getInstanceConfig(String key);

    Map<String, Config> getInstanceConfigs();

    boolean isInstalledByDefault();

    boolean isEnabledByDefault();

    Config asConfig();
}
