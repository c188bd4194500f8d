/*
 * Result of a CLI command, its output text and exit status, printable in full or with only the
 * first output line.
 */
package com.dorsavia.psrv.api;

public class CLIExecResponse {
  public String response;
  public int exitStatus;

  public CLIExecResponse() {
  }

  public CLIExecResponse(String response, int exitStatus) {
    this.response = response;
    this.exitStatus = exitStatus;
  }

  public String toString() {
    return toString(false);
  }

  public String toString(boolean shortenResponse) {
    // Shortening keeps the text before the first LF or CRLF, e.g. "ok\r\nmore" prints as "ok"; a
    // null response prints as null either way.
    String returnedResponse = shortenResponse && response != null ? response.split("\\r?\\n")[0] : response;
    return "response: \"" + returnedResponse + "\", exitStatus: \"" + exitStatus + "\"";
  }
}
