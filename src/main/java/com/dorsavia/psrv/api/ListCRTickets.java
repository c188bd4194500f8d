/*
 * Positional arguments for listing change request tickets: distribution id, release, then a list
 * of change request ids.
 */
package com.dorsavia.psrv.api;

import com.dorsavia.psrv.cli.tool.opt.Argument;

import java.util.List;

public class ListCRTickets {
  @Argument(position = 0)
  public String       distributionId;

  @Argument(position = 1)
  public String       release;

  @Argument(position = 2)
  public List<String> changeRequests;
}
