/*
 * Result of merging change requests: the resulting version and ticket ids.
 */
package com.dorsavia.psrv.api;

import java.util.List;

public class MergeChangeRequestsResult {
  public String       version;
  public List<String> ticketIds;
}
