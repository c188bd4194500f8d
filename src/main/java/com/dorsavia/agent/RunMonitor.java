/*
 * Operations shared by run monitors: run and process identity, PID, persisted state, stopping and
 * disposal.
 */
package com.dorsavia.agent;

public interface RunMonitor {

  int getRunId();

  String getProcessId();

  void stopProcess(long killDelay, boolean dryRun) throws Exception;

  LocalRunInfo getState();

  void dispose(boolean mustKillProcess) throws Exception;

  int getPid();
}
