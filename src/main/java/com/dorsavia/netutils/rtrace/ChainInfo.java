/*
 * Holds the EventInfo for each event id of one chain, created on demand. It also keeps the latest
 * event whose last-in-chain timestamp arrived, which EventInfo.update sets. getLastNanos returns
 * that event's latency, or -1 until one exists.
 */
package com.dorsavia.netutils.rtrace;

import com.dorsavia.util.IntHashMap2;
import com.dorsavia.util.IntMap;

public class ChainInfo {

  private final String chainId;
  private final IntMap<EventInfo> map = new IntHashMap2<>();

  EventInfo last;

  public ChainInfo(String chainId) {
    this.chainId = chainId;
  }

  public EventInfo get(int eventId, boolean create) {
    EventInfo e = map.get(eventId);
    if(e == null) {
      if(create) {
        map.put(eventId, e = new EventInfo(this, eventId));
      }
    }
    return e;
  }

  public long getLastNanos() {
    EventInfo last = this.last;
    return last != null ? last.getLatencyNanos() : -1;
  }

  public String getChainId() {
    return chainId;
  }
}
