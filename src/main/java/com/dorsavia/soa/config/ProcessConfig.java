package com.dorsavia.soa.config;

import com.dorsavia.soa.ProcessInfo;

/**
 * Interface for agents configurationData for a given process.
 */
public interface ProcessConfig {
  String getName();
  
  /**
   * Method to get process info, including identity, address (both IP address and host/port) and various metadata.
   * 
   * @return The process info, or null if none is configured.
   */
  ProcessInfo getProcessInfo();

  /**
   * ProcessConfigImpl creates new wrappers on every call.
   */
  OpaqueConfig[] getConfigs();

  String toXML();

  String toString();

  /**
   * Null when no opaque carries that instance ID.
   */
  OpaqueConfig getConfig(String instanceId);
}
