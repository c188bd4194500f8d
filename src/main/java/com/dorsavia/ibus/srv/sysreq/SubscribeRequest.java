/*
 * Subscribes the client to a topic given by name, first sending back a subscribe response carrying
 * the topic's ID, then registering the subscription and notifying the server.
 */
package com.dorsavia.ibus.srv.sysreq;

import com.dorsavia.ibus.proto.Header;
import com.dorsavia.ibus.srv.ClientSession;
import com.dorsavia.ibus.srv.Server;
import com.dorsavia.ibus.srv.SysHandler;
import com.dorsavia.ibus.srv.SysReq;
import com.dorsavia.ibus.srv.publisher.SPTopicPublisher;
import com.dorsavia.io.BAIO;

public final class SubscribeRequest implements SysHandler {

  private final Server srv;

  public SubscribeRequest(Server server) {
    srv = server;
  }

  @Override
  public void handle(int req, ClientSession clt, byte[] buf, int off, int len) throws Exception {
    final String topic = new String(buf, off + 1, len - 1);
    final SPTopicPublisher pub = srv.getTopicPublisher(topic);

    // reply with the sub response command: command byte, topic ID, topic

    final byte[] resp = new byte[len + 4];
    // resp holds len + 4 bytes: the command byte, a 4-byte ID at offset 1 and the len - 1 topic
    // bytes copied to offset 5; a 3-byte topic gives len 4 and an 8-byte resp.
    resp[0] = SysReq.SUBSCRIBE_RESPONSE; // 0xec
    BAIO.writeInt(pub.getTopicId(), resp, 1);
    System.arraycopy(buf, off + 1, resp, 5, len - 1);
    clt.recv(Header.system(clt.getId()), resp, 0, resp.length, true);

    // The response is sent before the subscription is registered.
    pub.subscribe(clt);
    srv.notifySubscription(true, pub, clt);
  }

}
