/*
 * Wraps a process config node and creates fresh OpaqueConfigImpl wrappers on each call to
 * getConfigs or getConfig, each linked back to this object so it can resolve sibling targets. The
 * setters write directly into the processInfo node.
 */
package com.dorsavia.soa.config.impl;

import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.soa.ProcessInfo;
import com.dorsavia.soa.config.OpaqueConfig;
import com.dorsavia.soa.config.ProcessConfig;
import com.dorsavia.soa.impl.RemoteProcessInfo;

public class ProcessConfigImpl implements ProcessConfig {
  private final Config cfg;

  public ProcessConfigImpl(Config cfg) {
    this.cfg = cfg;
  }

  public void setProcessId(String processId) {
    cfg.getNode("processInfo").set("processId", processId);
  }

  public void setPort(int port) {
    // The port is stored as decimal text, so 8080 becomes "8080".
    cfg.getNode("processInfo").set("port", port + "");
  }

  @Override
  public String getName() {
    return PC.NAME.get(cfg);
  }

  @Override
  public OpaqueConfig[] getConfigs() {
    return cfg.streamNodes("opaque")
        .map(n -> new OpaqueConfigImpl(this, n)).toArray(OpaqueConfig[]::new);
  }

  @Override
  public ProcessInfo getProcessInfo() {
    Config node = cfg.getNode("processInfo", false);
    // Returns null when no processInfo node exists.
    return node != null ? new RemoteProcessInfo(node) : null;
  }

  public Config asConfig() {
    return cfg;
  }

  @Override
  public String toXML() {
    return cfg.toXML("ProcessConfig");
  }

  @Override
  public String toString() {
    return cfg.toString();
  }

  @Override
  public OpaqueConfig getConfig(final String instanceId) {
    // Returns the first opaque whose instanceId matches, or null; a null argument throws as soon
    // as one opaque node is tested.
    return cfg.streamNodes("opaque").filter(c -> instanceId.equals(c.getString("instanceId")))
        .findFirst().map(c -> new OpaqueConfigImpl(this, c)).orElse(null);
  }
}
