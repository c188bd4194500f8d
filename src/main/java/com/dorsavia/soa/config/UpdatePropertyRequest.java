/*
 * Request to set one property on a configured instance, optionally under a path; Jackson
 * deserializes it as UpdatePropertyRequestImpl.
 */
package com.dorsavia.soa.config;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.dorsavia.soa.config.impl.UpdatePropertyRequestImpl;

@JsonDeserialize(as = UpdatePropertyRequestImpl.class)
public interface UpdatePropertyRequest {
  String getInstanceId();

  String getPropertyName();

  String getPropertyValue();

  String getPath();
}
