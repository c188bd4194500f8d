/*
 * Callback handed an EventInfo when a last-in-chain timestamp arrives.
 */
package com.dorsavia.netutils.rtrace;

public interface RTraceListener {

  public void onEventInfo(EventInfo info);

}
