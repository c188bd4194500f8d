/*
 * Removes the client's subscription to a topic given by numeric ID and reports the removal to the
 * server, sending no reply.
 */
package com.dorsavia.ibus.srv.sysreq;

import com.dorsavia.ibus.srv.ClientSession;
import com.dorsavia.ibus.srv.Server;
import com.dorsavia.ibus.srv.SysHandler;
import com.dorsavia.ibus.srv.publisher.SPTopicPublisher;
import com.dorsavia.io.BAIO;

public final class UnsubscribeIntNotify implements SysHandler  {

  private final Server srv;
  
  
  public UnsubscribeIntNotify(Server server) {
    srv = server;
  }



  @Override
  public void handle(int req, ClientSession clt, byte[] buf, int off, int len) throws Exception {
    // The ID is read as a 3-byte integer right after the leading byte, matching the subscribe
    // counterpart.
    final int topicId = BAIO.readInt24(buf, off + 1);
    final SPTopicPublisher pub = srv.getTopicPublisher(topicId);
    pub.unsubscribe(clt);
    // false marks this notification as an unsubscription; the subscribe handlers pass true.
    srv.notifySubscription(false, pub, clt);
  }

}
