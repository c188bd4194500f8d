/*
 * Timestamps recorded for one event id in a chain. update inserts each arrival at its rank when
 * that index fits in the list and appends it otherwise. getLatencyNanos measures from the first
 * list entry to the timestamp marked last, and returns -1 before one arrives.
 */
package com.dorsavia.netutils.rtrace;

import java.util.LinkedList;

public class EventInfo {

  public final int eventId;
  public final ChainInfo chain;

  private LinkedList<TimestampInfo> list = new LinkedList<>();
  private TimestampInfo last;

  public EventInfo(ChainInfo chain, int eventId) {
    this.chain = chain;
    this.eventId = eventId;
  }

  public void update(String processId, int rank, boolean isLast, long remoteTime, long localTime, long localNanoTime) {
    TimestampInfo ts = new TimestampInfo(processId, rank, remoteTime, localTime, localNanoTime);
    // With two entries, rank 0 is inserted first, while rank -1 or rank 5 is appended.
    if(rank >= 0 && rank <= list.size()) {
      list.add(rank, ts);
    } else {
      list.add(ts);
    }
    if(isLast) {
      this.last = ts;
      this.chain.last = this;
    }
  }

  public long getLatencyNanos() {
    TimestampInfo last = this.last;
    if(last == null) {
      return -1;
    }
    return last.localNanoTime - list.getFirst().localNanoTime;
  }

}
