/*
 * Outcome of a start or stop request: per-process results keyed by id, an error count, and the ids
 * of aborted processes.
 */
package com.dorsavia.psrv.api;

import java.util.Collection;
import java.util.Map;

public class StartStopResult {
  public static class ProcessStartStopResult {
    public String  id;
    public boolean success;
    public Object  status;
    public String  error;
    public String  stackTrace;
  }
  public Map<String, ProcessStartStopResult> ids;
  public int                                 errorCount;
  public Collection<String>                  aborted;
}
