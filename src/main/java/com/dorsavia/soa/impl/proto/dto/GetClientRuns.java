/*
 * Request holding maxHits, which stays 20 when Jackson uses the empty constructor.
 */
package com.dorsavia.soa.impl.proto.dto;

import com.fasterxml.jackson.annotation.JsonCreator;

public class GetClientRuns {

  public int maxHits = 20;

  @JsonCreator
  public GetClientRuns() {
  }

  public GetClientRuns(int maxHits) {
    this.maxHits = maxHits;
  }

}
