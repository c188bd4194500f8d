/*
 * Options for installing a distribution clone: a forced version, the variant being tested, and a
 * version lock written as org:version.
 */
package com.dorsavia.psrv.api;

import com.dorsavia.psrv.cli.tool.opt.Help;

public class InstallDistClone {
  @Help("Forces a version for the installed distribution")
  public String           version;

  @Help("Used when clicking Test while editing a variant")
  public String           variant;

  @Help("Allows to force a version lock in the dist clone (format = 'org:version')")
  public String           versionLock;
}
