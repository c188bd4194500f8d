/*
 * Constant names for resource metadata: the service type, the resource types for module instances
 * and processes, and the keys under which instance and process attributes such as name, adapter,
 * versions, container, host, port and XML configuration are stored. Being interface fields, all
 * are implicitly public, static and final.
 */
package com.dorsavia.psrv.api;

public interface PsrvResourceMetaData {
  String SERVICE_TYPE                  = "ProcessServer";
  String RESOURCE_TYPE_MODULE          = "ModuleInstance";
  String RESOURCE_TYPE_PROCESS         = "Process";

  // META-DATA KEYS
  String INSTANCE_TYPE                 = "type";
  String NAME                          = "name";
  String ADAPTER                       = "adapter";
  String ADAPTER_VERSION               = "adapterVersion";
  String CONTAINER_ID                  = "containerId";
  String INSTANCE_ID                   = "instanceId";
  String MODULE                        = "module";
  String ORG                           = "org";
  String MODULE_VERSION                = "moduleVersion";
  String FEATURES                      = "features";

  String PROCESS_TYPE                  = "processType";
  String HOST_ID                       = "hostId";
  String PORT                          = "port";

  String XML_CONFIG                    = "xmlConfig";
  String XML_ADAPTER_CONFIG            = "xmlAdapterConfig";
  /**
   * Ends in a dot, so keys are formed by appending a suffix to it, unlike the complete keys above.
   */
  String PREFIX_PLUGIN_XML_CONFIG      = "xmlPluginConfig.";
}
