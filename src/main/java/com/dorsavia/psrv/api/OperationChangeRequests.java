/*
 * Request applying one operation (merge, enable, delete, check or disable) to listed change
 * requests, with a strict flag and a reason; unknown JSON fields are ignored.
 */
package com.dorsavia.psrv.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Collection;

@JsonIgnoreProperties(ignoreUnknown = true)
public class OperationChangeRequests {
  public enum Operation {
    merge, enable, delete, check, disable
  }

  public Operation            operation;
  public boolean              strict;
  public Collection<String>   changeRequestIds;
  public String               reason;
}
