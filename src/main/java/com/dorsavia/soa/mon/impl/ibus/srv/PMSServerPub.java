package com.dorsavia.soa.mon.impl.ibus.srv;

import com.dorsavia.ibus.DataHandler;
import com.dorsavia.ibus.srv.LocalClient;
import com.dorsavia.soa.impl.ibus.util.JsonUtils;
import com.dorsavia.soa.mon.Publisher;
import com.dorsavia.util.Disposeable;

import java.util.Map;

/** Server side implementation of publisher */
public class PMSServerPub extends DataHandler implements Disposeable {
  private final Publisher publisher;
  private final LocalClient bus;

  /**
   * Constructor
   *
   * @param session Client session
   * @param publisher Server-side publisher
   * @param bus Bus context
   */
  public PMSServerPub(PMSClientSession session, Publisher publisher, LocalClient bus) {
    this.publisher = publisher;
    this.bus = bus;
    // This handler receives the data messages a client publisher sends.
    bus.setListener(this);
    // Registered so that disposing the session disposes this publisher.
    session.addPublisher(this);
  }

  @Override
  public void onData(int peerId, byte[] buf, int offset, int length, boolean isCopy)
      throws Exception {
    @SuppressWarnings("unchecked")
    Map<String, Object> data = JsonUtils.MAP_READER.readValue(buf, offset, length);
    // A null body is what a client publisher sends when it is disposed.
    if (data == null) publisher.dispose();
    else publisher.publish(data);
  }

  /**
   * @return the identifier of the server-side publisher in IBUS.
   */
  public int getId() {
    return bus.getId();
  }

  @Override
  public void dispose() {
    publisher.dispose();
  }
}
