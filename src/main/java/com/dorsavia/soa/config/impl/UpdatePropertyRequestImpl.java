/*
 * Immutable value class for a property update request; Jackson builds it through the annotated
 * constructor, mapping the JSON fields instanceId, propertyName, propertyValue and path by name.
 */
package com.dorsavia.soa.config.impl;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.dorsavia.soa.config.UpdatePropertyRequest;

public class UpdatePropertyRequestImpl implements UpdatePropertyRequest {
  private final String instanceId;
  private final String propertyName;
  private final String propertyValue;
  /**
   * May be null, which DummyConfigService.updateProperty treats as meaning the opaque's own config
   * node.
   */
  private final String path;

  @JsonCreator
  public UpdatePropertyRequestImpl(@JsonProperty("instanceId") String instanceId, @JsonProperty("propertyName") String propertyName,
      @JsonProperty("propertyValue") String propertyValue, @JsonProperty("path") String path) {
    this.instanceId = instanceId;
    this.propertyName = propertyName;
    this.propertyValue = propertyValue;
    this.path = path;
  }

  @Override
  public String getInstanceId() {
    return instanceId;
  }

  @Override
  public String getPropertyName() {
    return propertyName;
  }

  @Override
  public String getPropertyValue() {
    return propertyValue;
  }

  @Override
  public String getPath() {
    return path;
  }
}
