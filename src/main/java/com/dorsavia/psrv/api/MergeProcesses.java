/*
 * Command input that merges several processes into one super process: the new id is the first
 * positional argument and the ids to merge follow it.
 */
package com.dorsavia.psrv.api;

import com.dorsavia.psrv.cli.tool.opt.Argument;
import com.dorsavia.psrv.cli.tool.opt.Help;

import java.util.Collection;

@Help("Merge processes into a single super process")
public class MergeProcesses {
  @Help("New ID to use in merged process")
  @Argument(position = 0)
  public String             newId;

  @Help("Specifies the process IDs to merge into a single super process")
  @Argument(position = 1)
  public Collection<String> processIds;
}
