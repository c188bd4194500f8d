/*
 * Resolves one topic name sent by the client to the server's numeric topic ID and replies with
 * that ID as a 4-byte int.
 */
package com.dorsavia.ibus.srv.sysreq;

import com.dorsavia.ibus.proto.Header;
import com.dorsavia.ibus.srv.ClientSession;
import com.dorsavia.ibus.srv.Server;
import com.dorsavia.ibus.srv.SysHandler;
import com.dorsavia.io.BAIO;

public final class GetTopicRequest implements SysHandler  {

  private final Server srv;
  
  public GetTopicRequest(Server server) {
    srv = server;
  }

  @Override
  public void handle(int req, ClientSession clt, byte[] buf, int off, int len) throws Exception {
    // The topic is every byte after the leading one, decoded with the platform default charset;
    // len must be at least 1.
    final String topic = new String(buf, off + 1, len - 1);
    final byte[] sub = new byte[4];
    BAIO.writeInt(srv.getTopicId(topic), sub, 0);
    clt.recv(Header.reply(req, 0, clt.getId(), false), sub, 0, 4, true);
  }

}
