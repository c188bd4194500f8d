/*
 * Request carrying one CLI command text and a flag allowing control characters in it.
 */
package com.dorsavia.psrv.api;

public class CLIExecRequest {
  public String command;
  public boolean allowControlChars;

  public CLIExecRequest() {
  }

  public CLIExecRequest(String command) {
    this.command = command;
  }
}
