/*
 * Removes the client's subscription to a topic given by name and reports the removal to the server
 * with a false flag, sending no reply.
 */
package com.dorsavia.ibus.srv.sysreq;

import com.dorsavia.ibus.srv.ClientSession;
import com.dorsavia.ibus.srv.Server;
import com.dorsavia.ibus.srv.SysHandler;
import com.dorsavia.ibus.srv.publisher.SPTopicPublisher;

public final class UnsubscribeStrNotify implements SysHandler  {

  private final Server srv;
  
  
  public UnsubscribeStrNotify(Server server) {
    srv = server;
  }

  @Override
  public void handle(int req, ClientSession clt, byte[] buf, int off, int len) throws Exception {
    // The topic name is all bytes after the leading one, decoded with the platform default
    // charset.
    final String topic = new String(buf, off + 1, len - 1);
    final SPTopicPublisher pub = srv.getTopicPublisher(topic);
    pub.unsubscribe(clt);
    srv.notifySubscription(false, pub, clt);
  }

}
