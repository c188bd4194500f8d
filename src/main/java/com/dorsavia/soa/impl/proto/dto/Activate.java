/*
 * Jackson-bound message holding one activate flag, read from the JSON "activate" property.
 */
package com.dorsavia.soa.impl.proto.dto;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class Activate {

  public boolean activate;

  @JsonCreator
  public Activate(@JsonProperty(value = "activate") boolean activate) {
    this.activate = activate;
  }

}
