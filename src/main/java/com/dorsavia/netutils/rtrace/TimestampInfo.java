/*
 * One timestamp report as received by the server: the sending process, its rank, and the server's
 * wall-clock time and nanoTime at arrival.
 */
package com.dorsavia.netutils.rtrace;

public class TimestampInfo {

  final String processId;
  final long localNanoTime;
  final long localTime;
  final int rank;

  public TimestampInfo(String processId, int rank, long remoteTime, long localTime, long localNanoTime) {
    super();
    this.processId = processId;
    this.rank = rank;
    this.localTime = localTime;
    this.localNanoTime = localNanoTime;
  }
}
