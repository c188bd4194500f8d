package com.dorsavia.soa.config;

import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.ConfigInspector;

public interface OpaqueConfig {
  public String getInstanceId();

  public String getName();

  /**
   * The builder of this agent, as discovered in the agent configurationData.
   * Can be null if the agent building needs further conditioning to complete (mainly target-specific agents
   * which contain one or more target-specific configurationData).
   */
  public String getBuilderClass();

  /**
   * Method to get the configurationData which is to be used to build agent.
   */
  public Config getConfig();

  /**
   * Never null in OpaqueConfigImpl; an empty PtyConfig is returned when no adapterConfig node
   * exists.
   */
  public Config getAdapterConfig();

  /**
   * ByTargetBuilder creates one delegate builder per entry.
   */
  public String[] getPluginTargets();

  public boolean isHotBackup();

  /**
   * Returns the config node of the first matching targetConfig, or null when none matches.
   */
  public Config getTargetConfig(String name);

  /**
   * Looks up another opaque of the same process by instance ID, not a targetConfig node.
   */
  public OpaqueConfig getTargetOpaque(String targetId);

  public OpaqueConfig clone(ConfigInspector inspector);

  public String getModuleDependency();

  /**
   * Method to clone this configurationData with different instanceId and data, while leaving other properties untouched.
   * 
   * @return A new independent <code>OpaqueConfig</code> with improved data.
   */
  public OpaqueConfig cloneWithConfig(String instanceId, Config config);
}
