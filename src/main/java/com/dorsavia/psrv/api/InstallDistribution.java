/*
 * Options for installing a distribution: the main version, whether default packages come along,
 * and whether processes' own versions are reset, kept or set per process.
 */
package com.dorsavia.psrv.api;

import com.dorsavia.psrv.cli.tool.opt.ArgName;
import com.dorsavia.psrv.cli.tool.opt.Help;

import java.util.Map;

public class InstallDistribution {
  @Help("The version to install (by default: latest available)")
  public String version;

  @Help("Automatically install all default packages")
  public boolean installDefaultPackages;

  @Help("Reset processes so they all use the main distribution version")
  public boolean reset;

  /**
   * Written as ID=VERSION pairs; only the listed processes get their own version, all others use
   * the main one.
   */
  @Help("The version to install for specified process ID. Other processes will use the main version.")
  @ArgName("ID=VERSION")
  public Map<String, String> processDistVersion;

  @Help("Keep existing custom versions in processes (do not use this!)")
  public boolean keepProcessVersions;
}
