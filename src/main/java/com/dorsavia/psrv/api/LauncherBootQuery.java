/*
 * Boot query from a launcher; unsent fields keep defaults: user unknown, network default,
 * jdkVersion -1.
 */
package com.dorsavia.psrv.api;

import com.dorsavia.psrv.cli.tool.opt.Option;

public class LauncherBootQuery {
  @Option(name = "user.name")
  public String userName = "unknown";
  public String network  = "default";
  public int    jdkVersion = -1;
  public String system;
}
