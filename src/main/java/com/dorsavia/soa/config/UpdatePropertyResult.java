/*
 * Result of a property update as feedback text; Jackson deserializes it as
 * UpdatePropertyResultImpl.
 */
package com.dorsavia.soa.config;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.dorsavia.soa.config.impl.UpdatePropertyResultImpl;

@JsonDeserialize(as = UpdatePropertyResultImpl.class)
public interface UpdatePropertyResult {
  String getFeedback();
}
