/*
 * Server-side end of one client subscription. It listens to the monitoring service and writes each
 * event back to the client as a JSON map, with the resource key under _key, which
 * PMSDispatcher.readEvent decodes. It registers with its session on construction and removes
 * itself when cancelled or on error.
 */
package com.dorsavia.soa.mon.impl.ibus.srv;

import com.fasterxml.jackson.databind.ObjectWriter;
import com.dorsavia.fmk2.util.Subscription;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.soa.impl.ibus.util.AbstractSubscriptionSrv;
import com.dorsavia.soa.impl.ibus.util.JsonUtils;
import com.dorsavia.soa.mon.MonitoringEvent;
import com.dorsavia.soa.mon.MonitoringListener;

import java.util.Collections;
import java.util.Map;

/** Type of subscription for the server side. Also listener of the monitoring service. */
public class PMSServerSub extends AbstractSubscriptionSrv<MonitoringEvent>
    implements MonitoringListener {
  private static final Log log = Logging.get(PMSServerSub.class);
  private final ObjectWriter writer;

  /**
   * Constructor
   *
   * @param id Identifier in IBUS
   * @param session Client session context
   */
  public PMSServerSub(int id, PMSClientSession session) {
    super(session, id);
    session.addSubscription(this);
    writer = JsonUtils.MAPPER.writerFor(Map.class);
  }

  @Override
  public void onNext(MonitoringEvent e) {
    try {
      Map<String, Object> map = e.getData();
      if (map != null) {
        // putIfAbsent keeps any _key already present in the event data.
        map.putIfAbsent("_key", e.getResourceKey());
      } else if (e.getType() == MonitoringEvent.Type.DESTROY) {
        // Example: a DESTROY for key "h1" without data is sent as {"_key":"h1"}; any other event
        // without data is sent as JSON null.
        map = Collections.singletonMap("_key", e.getResourceKey());
      }

      byte[] buf = writer.writeValueAsBytes(map);
      clt.reply(getId(), buf, 0, buf.length, true);
    } catch (Exception e1) {
      // Serialization or reply failures are logged and that event is dropped; nothing is rethrown
      // to the service.
      log.error(e1);
    }
  }

  @Override
  public void onCancelled(Subscription sub) {
    super.onCancelled(sub);
    ((PMSClientSession) clt).removeSubscription(this);
  }

  @Override
  public void onError(Subscription sub, Object source, Throwable t) {
    super.onError(sub, source, t);
    ((PMSClientSession) clt).removeSubscription(this);
  }
}
