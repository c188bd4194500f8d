/*
 * Subscribes the client to a topic given by numeric ID and reports the new subscription to the
 * server, sending no reply.
 */
package com.dorsavia.ibus.srv.sysreq;

import com.dorsavia.ibus.srv.ClientSession;
import com.dorsavia.ibus.srv.Server;
import com.dorsavia.ibus.srv.SysHandler;
import com.dorsavia.ibus.srv.publisher.SPTopicPublisher;
import com.dorsavia.io.BAIO;

public final class SubscribeIntNotify implements SysHandler {

  private final Server srv;

  public SubscribeIntNotify(Server server) {
    srv = server;
  }

  @Override
  public void handle(int req, ClientSession clt, byte[] buf, int off, int len) throws Exception {
    // The topic ID is a 3-byte integer read directly after the leading byte, not a 4-byte one.
    final int topicId = BAIO.readInt24(buf, off + 1);
    final SPTopicPublisher pub = srv.getTopicPublisher(topicId);
    pub.subscribe(clt);
    srv.notifySubscription(true, pub, clt);
  }

}
