/*
 * Sets a commit prefix from the first argument, with a time to live given by -d and defaulting to
 * 0s.
 */
package com.dorsavia.psrv.api;

import com.dorsavia.psrv.cli.tool.opt.Argument;
import com.dorsavia.psrv.cli.tool.opt.Help;
import com.dorsavia.psrv.cli.tool.opt.Option;

public class SetCommitPrefix {

  @Argument
  public String prefix;

  @Help("Time to live for the prefix (format = 30s, 1m, 2h ...)")
  @Option(alias="-d")
  public String duration = "0s";
}
