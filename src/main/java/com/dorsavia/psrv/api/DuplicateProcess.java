/*
 * Options for cloning a process: an optional new id, whether the clone is disabled, and
 * installation properties given on the command line under the option name prop; unknown JSON
 * fields are ignored.
 */
package com.dorsavia.psrv.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.dorsavia.psrv.cli.tool.opt.Help;
import com.dorsavia.psrv.cli.tool.opt.Option;

import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DuplicateProcess {
  @Help("Optional new ID to use in cloned process")
  public String            newId;

  @Help("Clone and disable process")
  public boolean           disabled;

  @Help("Installation property")
  @Option(name = "prop")
  public Map<String,String> installProps;
}
