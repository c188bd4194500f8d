/*
 * Holds the single server subscription for one resource type and key, and fans its events out to
 * every PMSClientSubscription attached to it. It is its own subscriber: the base class decodes
 * each incoming message through readEvent and passes the result to onNext. onNext first waits out
 * any subscribe() call holding the client's dispatcher lock. The initial request carries [type,
 * key] on the connection's subscribe id, and a reset yields a DESTROY event for the dispatcher's
 * key.
 */
package com.dorsavia.soa.mon.impl.ibus.clt;

import com.dorsavia.fmk2.util.Promise;
import com.dorsavia.fmk2.util.Subscription;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.soa.impl.ibus.util.JsonClientSubscription;
import com.dorsavia.soa.impl.ibus.util.JsonUtils;
import com.dorsavia.soa.mon.MonitoringEvent;
import com.dorsavia.soa.mon.MonitoringListener;
import com.dorsavia.soa.mon.impl.MonitoringEventImpl;
import com.dorsavia.util.ConcurrentList;

import java.util.Map;

/** Dispatcher for each resource client subscriptions */
public class PMSDispatcher extends JsonClientSubscription<MonitoringEvent, PMSCnxData>
    implements MonitoringListener {
  private static final Log log = Logging.get(PMSDispatcher.class);
  /**
   * Field name that PMSServerSub writes into each message to carry the event's resource key.
   */
  public static final String KEY = "_key";
  final PMSClient clt;
  final ConcurrentList<PMSClientSubscription> subs = new ConcurrentList<>();
  private final String type;
  private final String key;

  public PMSDispatcher(PMSClient clt, String type, String key) {
    super(MonitoringEvent.class, null, clt, null);
    this.type = type;
    this.key = key;
    this.subscriber = this;
    this.clt = clt;
    createAutomatically(clt);
  }

  public Promise<Subscription> subscribe(MonitoringListener lis) {
    return new PMSClientSubscription(this, lis).getPromise();
  }

  @Override
  protected byte[] createInitialRequest() throws Exception {
    if (log.isDebugEnabled()) {
      log.debug("Subscribing to %s/%s", type, key);
    }
    // A null key is written as JSON null, e.g. ["cpu",null].
    return JsonUtils.MAPPER.writeValueAsBytes(new String[] {type, key});
  }

  @Override
  protected int getPeerId(PMSCnxData cnx) {
    return cnx.subscribeId;
  }

  @Override
  protected MonitoringEvent buildResetEvent() {
    return new MonitoringEventImpl(MonitoringEvent.Type.DESTROY, type, key, null);
  }

  @Override
  @SuppressWarnings("unchecked")
  protected MonitoringEvent readEvent(byte[] msg, int off, int len) throws Exception {
    if (log.isDebugEnabled()) {
      log.debug("Parsing JSON: %s", new String(msg, off, len));
    }
    Map<String, Object> data = JsonUtils.MAP_READER.readValue(msg, off, len);
    if (log.isDebugEnabled()) {
      log.debug("Parsed: %s", data);
    }

    String eventKey;
    MonitoringEvent.Type evType = MonitoringEvent.Type.UPDATE;

    if (data != null) {
      // {"_key":"h1","load":3} gives key "h1" and data {load:3}; a map holding only _key becomes
      // a DESTROY with null data.
      eventKey = (String) data.remove(KEY);
      // A map without a _key entry leaves eventKey null.
      if (data.isEmpty()) {
        data = null;
        evType = MonitoringEvent.Type.DESTROY;
      }
    } else {
      // A body of JSON null, which PMSServerSub sends for a non-DESTROY event without data,
      // becomes an UPDATE for this dispatcher's own key with null data.
      eventKey = key;
    }

    return new MonitoringEventImpl(evType, type, eventKey, data);
  }

  @Override
  public void onNext(MonitoringEvent e) {
    synchronized (clt.dispatchers) { } // waits for a subscribe() in progress
    for (PMSClientSubscription sub : subs.getList()) {
      sub.listener.onNext(e);
    }
  }
}
