/*
 * Request to start or stop processes, named by id or through the all flag with exclusions,
 * optionally waiting up to maxWait for every process to finish.
 */
package com.dorsavia.psrv.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.dorsavia.psrv.cli.tool.opt.ArgName;
import com.dorsavia.psrv.cli.tool.opt.Argument;
import com.dorsavia.psrv.cli.tool.opt.Help;
import com.dorsavia.psrv.cli.tool.opt.IgnoreOption;

import java.util.Arrays;
import java.util.Collection;
import java.util.Set;

public class StartStopProcesses {
  public enum Action {
    START, STOP
  }
  @IgnoreOption
  public Action               action;

  @IgnoreOption
  public boolean              all;

  @Argument
  public Collection<String>   processIds;

  @ArgName("PROCESS-ID")
  @Help("When 'all' is used as only argument, specifies processes that should be excluded")
  public Set<String>          except;

  @Help("Wait for all processes to have been started/stopped")
  public boolean              wait;

  @Help("Maximum time to wait when -wait is used: 30s, 1m, 1h ...")
  public String               maxWait = "1m";

  /**
   * Jackson builds the object through this constructor before filling fields, so action stays null
   * until the JSON sets it.
   */
  @JsonCreator
  public StartStopProcesses() {
  }

  public StartStopProcesses(Action action, String... processIds) {
    // Arrays.asList gives a fixed-size list backed by the varargs array, so adding or removing ids
    // later throws UnsupportedOperationException.
    this.action = action;
    this.processIds = Arrays.asList(processIds);
  }

  public StartStopProcesses(Action action, Collection<String> processIds) {
    this.action = action;
    // Keeps the caller's collection itself, so later changes to it show here.
    this.processIds = processIds;
  }
}
