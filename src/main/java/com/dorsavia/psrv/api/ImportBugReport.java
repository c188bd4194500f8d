/*
 * Options for importing a bug report into a named environment, choosing which parts of the report
 * to skip (hosts, users, environment settings, failover data, extensions), whether to reset the
 * admin password and distribution version, and whether an existing environment may be overwritten.
 */
package com.dorsavia.psrv.api;

import com.dorsavia.psrv.cli.tool.opt.Help;
import com.dorsavia.psrv.cli.tool.opt.IgnoreOption;

public class ImportBugReport {
  @Help("Name of the target environment")
  public String name;

  /**
   * The only flag defaulting to true, so a caller must pass false explicitly to keep the current
   * admin password.
   */
  @Help("Reset admin password to 'admin' (enabled by default, use -resetAdminPassword=false to disable)")
  public boolean resetAdminPassword = true;

  @Help("Reset the distribution version to the one used in target environment")
  public boolean resetDistVersion;

  @Help("Ignore hosts found in bug report and keep existing ones")
  public boolean ignoreHosts;

  @Help("Ignore users found in bug report and keep existing ones")
  public boolean ignoreUsers;

  @Help("Ignore all environment settings found in bug report")
  public boolean ignoreEnvSettings;

  @Help("Ignore failover information (main - backup psrv)")
  public boolean ignoreFailover;

  @Help("Ignore extension files found in bug report")
  public boolean ignoreExtensions;

  @Help("Allow overwriting environment if it exists")
  public boolean overwrite;

  /**
   * Not exposed as an option; it only records the uploaded report's name.
   */
  @Help("Carries the name of the uploaded bug report, for the record.")
  @IgnoreOption
  public String  file;
}
