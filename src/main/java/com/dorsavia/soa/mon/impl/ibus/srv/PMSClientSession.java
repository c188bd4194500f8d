/*
 * Per-client session state on the server. It records the publishers and subscriptions created for
 * that client, so disposing the session also disposes the underlying subscriptions and publishers.
 */
package com.dorsavia.soa.mon.impl.ibus.srv;

import com.dorsavia.ibus.srv.LocalClient;
import com.dorsavia.soa.impl.proto.ibus.IbusSessionContext;
import com.dorsavia.util.Dispose;

import java.util.Vector;

/** IBUS Session context for the Monitoring service */
public class PMSClientSession extends IbusSessionContext {
  private final Vector<PMSServerSub> subscriptions = new Vector<PMSServerSub>();
  private final Vector<PMSServerPub> publishers = new Vector<PMSServerPub>();

  public PMSClientSession(LocalClient bus, int clientProcessId, int localServiceId) {
    super(bus, clientProcessId, localServiceId);
  }

  public void addPublisher(PMSServerPub sub) {
    // Additions and removals are ignored once the inherited disposed flag is set.
    if (!disposed) publishers.add(sub);
  }

  public void addSubscription(PMSServerSub sub) {
    if (!disposed) subscriptions.add(sub);
  }

  public void removeSubscription(PMSServerSub sub) {
    if (!disposed) subscriptions.remove(sub);
  }

  public PMSServerSub getSubscription(int id) {
    for (PMSServerSub s : subscriptions) {
      if (s.getId() == id) return s;
    }
    // Lookup is a linear scan by IBUS id; an unknown id throws instead of returning null.
    throw new RuntimeException("Subscription not found: " + id);
  }

  @Override
  public void dispose() {
    super.dispose();
    subscriptions.forEach(s -> Dispose.dispose(s.getSubscription()));
    publishers.forEach(Dispose::dispose);
  }
}
