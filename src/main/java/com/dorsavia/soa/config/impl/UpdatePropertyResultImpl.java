/*
 * Immutable holder for update feedback text, built by Jackson from the JSON field "feedback"
 * through the annotated constructor.
 */
package com.dorsavia.soa.config.impl;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.dorsavia.soa.config.UpdatePropertyResult;

public class UpdatePropertyResultImpl implements UpdatePropertyResult {
  private final String feedback;

  @JsonCreator
  public UpdatePropertyResultImpl(@JsonProperty("feedback") String feedback) {
    this.feedback = feedback;
  }

  @Override
  public String getFeedback() {
    return feedback;
  }
}
