/*
 * Maps each list event type to publisher calls. A snapshot becomes a single event carrying all
 * elements, while insert, update and delete publish one event per element. Other types are
 * ignored, and the constructor arguments are not kept.
 */
package com.dorsavia.psrv.ws;

import com.dorsavia.fmk2.util.evt.ListEvent;
import com.dorsavia.psrv.ProcessServer;

/**
 * Turns list events into websocket publishes, one per element.
 */
public class WSEventAdapter {

  public WSEventAdapter(ProcessServer srv, WSBus bus) {
  }

  public void publishListEvent(ListEvent<Object> e, WSPublisher pub, String topic) {
    switch (e.getType()) {
      case SNAPSHOT:
        pub.publish(ModelEvent.snapshot(topic, e.elements()));
        break;
      case INSERT:
        e.elements().forEach(o -> pub.publishInsert(topic, o));
        break;
      case UPDATE:
        e.elements().forEach(o -> pub.publishUpdate(topic, o));
        break;
      case DELETE:
        e.elements().forEach(o -> pub.publishDelete(topic, o));
        break;
      default:
    }
  }
}
