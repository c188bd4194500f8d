/*
 * Positional arguments: a build value, then the ticket ids it applies to.
 */
package com.dorsavia.psrv.api;

import com.dorsavia.psrv.cli.tool.opt.Argument;

import java.util.List;

public class SetBuild {
  @Argument(position = 0)
  public String       build;

  @Argument(position = 1)
  public List<String> tickets;
}
