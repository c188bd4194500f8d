/*
 * Wraps one "opaque" config node and reads its attributes through the PC property descriptors. An
 * optional link to the owning ProcessConfig allows target lookups. Every instance must carry an
 * instance ID, which the constructor checks. The clone methods wrap copied trees and keep the same
 * ProcessConfig link.
 */
package com.dorsavia.soa.config.impl;

import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.ConfigImpl;
import com.dorsavia.fmk2.util.cfg.ConfigInspector;
import com.dorsavia.fmk2.util.cfg.PtyConfig;
import com.dorsavia.soa.config.OpaqueConfig;
import com.dorsavia.soa.config.ProcessConfig;
import com.dorsavia.util.Empty;

import java.util.Collections;

public class OpaqueConfigImpl implements OpaqueConfig {
  private final Config cfg;
  private final ProcessConfig processConfig;

  public OpaqueConfigImpl(Config cfg) {
    this(null, cfg);
  }

  public OpaqueConfigImpl(ProcessConfig processConfig, Config cfg) {
    this.processConfig = processConfig;
    this.cfg = cfg;
    // The check also applies to clones, so a clone whose tree lacks an instance ID fails here.
    if (getInstanceId() == null)
      throw new IllegalArgumentException("No instance ID");
  }

  @Override
  public String getInstanceId() {
    return PC.opaque.INSTANCE_ID.get(cfg);
  }

  @Override
  public String getName() {
    return PC.opaque.NAME.get(cfg);
  }

  @Override
  public String getBuilderClass() {
    return PC.opaque.BUILDER.get(cfg);
  }

  @Override
  public Config getConfig() {
    return cfg.getNode("config", false);
  }

  @Override
  public String getModuleDependency() {
    return PC.opaque.MODULE_DEPENDENCY.get(cfg);
  }

  @Override
  public OpaqueConfig cloneWithConfig(final String instanceId, final Config config) {
    // Only the given parts are overridden on the copy; a null argument keeps the original instance
    // ID or config child.
    final Config res = cfg.clone();
    if (instanceId != null)
      PC.opaque.INSTANCE_ID.set(res, instanceId);
    if (config != null) {
      // Every existing config child is replaced by the single one given.
      res.replaceNodes("config", Collections.singleton(config));
    }
    return new OpaqueConfigImpl(processConfig, res);
  }

  @Override
  public OpaqueConfig clone(final ConfigInspector inspector) {
    Config clone = new ConfigImpl(cfg.getName());
    // The copy goes into a fresh node with the same root name, passing through the given
    // inspector.
    cfg.dumpInto(clone, inspector);
    return new OpaqueConfigImpl(processConfig, clone);
  }

  @Override
  public Config getAdapterConfig() {
    final Config adapterConfig = cfg.getNode("adapterConfig", false);
    // An absent adapterConfig node yields an empty PtyConfig, so callers never receive null here.
    return adapterConfig != null ? adapterConfig : new PtyConfig();
  }

  @Override
  public String[] getPluginTargets() {
    return PC.opaque.PLUGIN_TARGETS.getSet(cfg).toArray(Empty.STRING_ARRAY);
  }

  @Override
  public boolean isHotBackup() {
    return PC.opaque.IS_HOT_BACKUP.getBool(cfg);
  }

  @Override
  public Config getTargetConfig(final String targetId) {
    // Returns the config child of the first targetConfig whose targetId matches, or null if none
    // matches.
    return cfg.streamNodes("targetConfig").filter(c -> targetId.equals(PC.opaque.targetConfig.TARGET_ID.get(c)))
        .findFirst().map(c -> c.getNode("config")).orElse(null);
  }

  @Override
  public OpaqueConfig getTargetOpaque(String targetId) {
    // Only instances created with a ProcessConfig can resolve targets; the single-argument
    // constructor leaves it null.
    if (processConfig == null)
      throw new IllegalStateException("Cannot get target configuration as ProcessConfig is unknown");
    return processConfig.getConfig(targetId);
  }

  public Config asConfig() {
    return cfg;
  }

  @Override
  public String toString() {
    return "OpaqueConfig{" + getInstanceId() + " builder=" + getBuilderClass() + " name=" + getName() + '}';
  }
}
