/*
 * Options for installing a package: target host, a forced group id when installing a single
 * package, a disabled flag, and installation properties supplied as a Config rather than a
 * command-line option.
 */
package com.dorsavia.psrv.api;

import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.psrv.cli.tool.opt.Help;
import com.dorsavia.psrv.cli.tool.opt.IgnoreOption;

public class InstallPackage {
  @Help("The host on which processes will be installed")
  public String hostId;

  @Help("When only one package is being installed, allows to force a given group (i.e. package instance) ID.")
  public String groupId;

  @IgnoreOption
  public Config installProps;

  @Help("Installs the package as 'disabled', so it does not have any side-effects")
  public boolean disabled;
}
