/*
 * Options for cloning an instance: new id, new name, and whether a plugin clone skips plugging
 * into all compatible targets; unknown JSON fields are ignored.
 */
package com.dorsavia.psrv.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.dorsavia.psrv.cli.tool.opt.Help;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DuplicateInstance {
  @Help("ID to set in cloned instance")
  public String  id;

  @Help("Name to set in cloned instance")
  public String  name;

  @Help("If plugin, do not plug new instance in all compatible targets")
  public boolean noPlug;
}
