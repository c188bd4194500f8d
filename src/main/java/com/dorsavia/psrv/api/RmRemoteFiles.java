/*
 * Request to remove remote files listed as path arguments, tied to a run whose host is used; runId
 * -1 selects the latest run, and processId is not exposed as an option.
 */
package com.dorsavia.psrv.api;

import com.dorsavia.psrv.cli.tool.opt.Argument;
import com.dorsavia.psrv.cli.tool.opt.Help;
import com.dorsavia.psrv.cli.tool.opt.IgnoreOption;

import java.util.List;

public class RmRemoteFiles {
  @Help("Related run (latest run by default). Host is deduced from it.")
  public int runId = -1;

  @Argument
  public List<String> paths;

  @IgnoreOption
  public String processId;

  public static class Response {
    public String error;
    public int    index;
  }
}
