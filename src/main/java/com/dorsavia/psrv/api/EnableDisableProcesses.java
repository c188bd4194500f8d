/*
 * Request to enable or disable processes: ids come as positional arguments, enabled and all are
 * not exposed as options, and except only applies together with all.
 */
package com.dorsavia.psrv.api;

import com.dorsavia.psrv.cli.tool.opt.Argument;
import com.dorsavia.psrv.cli.tool.opt.Help;
import com.dorsavia.psrv.cli.tool.opt.IgnoreOption;

import java.util.Set;

public class EnableDisableProcesses {
  @IgnoreOption
  public boolean    enabled;

  @IgnoreOption
  public boolean    all;

  @Argument
  public Set<String> processIds;

  @Help("When 'all' is used as only argument, specifies processes that should be excluded")
  public Set<String> except;
}
