package com.dorsavia.soa.config;

import com.dorsavia.fmk2.util.Promise;
import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.soa.Service;

/**
 * Interface for service providing configuration to agents.
 */
public interface ConfigService extends Service<ConfigService> {
  /**
   * Method to get configurationData for given process.
   * This method is to be called by:
   * <ul>
   * <li>Process itself: to get the latest up-to-date XAG before process start</li>
   * <li>Other processes (UIs, for instance): in order to get agent instance Ids (before requesting remote control)</li>
   * </ul>
   * 
   * @param processId
   *          The identify of the process to be configured. If the value is asterisk ("<code>*</code>"), then this
   *          method returns a configuration with all the
   *          configured agents (to be used by UIs/loggers)
   * @param local
   *          The process's environment variables. Implementations should not use these variables, but instead use the
   *          complete process configuration (cfg integration).
   * @return A configurationData containing:
   *         <ul>
   *         <li><code>&lt;processInfo</code> nodes with <code>processName</code> and <code>processId</code>
   *         attributes,</li>
   *         <li>and 1 or more <code>&lt;opaque&gt;</code> nodes which can be used to build actual configurable
   *         agents</li>
   *         </ul>
   */
  Promise<ProcessConfig> getConfig(String processId, Config local);

  /**
   * Method to get configurationData for given process.
   * This method is to be called by other processes (UIs, for instance) in order to get agent instance Ids (before
   * requesting remote control)
   * 
   * @param processId
   *          The identify of the process to be configured. If the value is asterisk ("<code>*</code>"), then this
   *          method returns a configuration with all the
   *          configured agents (to be used by UIs/loggers)
   * @return A configurationData containing:
   *         <ul>
   *         <li><code>&lt;processInfo</code> nodes with <code>processName</code> and <code>processId</code>
   *         attributes,</li>
   *         <li>and 1 or more <code>&lt;opaque&gt;</code> nodes which can be used to build actual configurable
   *         agents</li>
   *         </ul>
   */
  default Promise<ProcessConfig> getConfig(String processId) {
    // Passes null for the process environment, so every implementation of the two-argument form
    // must accept a null local. This form is for callers that only need instance IDs and have no
    // environment to give.
    return getConfig(processId, null);
  }

  /**
   * Method to programmatically update a property value.
   * This method provides an easy way to change some properties, for instance if one wants to change mode of a
   * TCPIPAdapter for instance.
   * Implementations should be aware that they might change the (working copies of) configurationData files, although
   * safest
   * way to work with configurationData files would be to use notifications instead in case one wants to
   * update configurationData files and properties values.
   */
  Promise<UpdatePropertyResult> updateProperty(UpdatePropertyRequest req);
}
