package com.dorsavia.soa;

import com.dorsavia.fmk2.util.Subscriber;

/**
 * A subscriber for service location events.
 */
public interface ServiceLocationSubscriber extends Subscriber<ServiceLocationEvent>
{
  /**
   * Called when the snapshot of service locations has been reported.
   */
  public default void onSnapshotEnd() {};
}
