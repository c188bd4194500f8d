/*
 * Answers a request with the server's remote repository serialized through toBytes; the request
 * payload is not read.
 */
package com.dorsavia.ibus.srv.sysreq;

import com.dorsavia.ibus.proto.Header;
import com.dorsavia.ibus.srv.ClientSession;
import com.dorsavia.ibus.srv.Server;
import com.dorsavia.ibus.srv.SysHandler;

public class GetRemoteObjs implements SysHandler {

  private final Server srv;
  
  public GetRemoteObjs(Server srv) {
    this.srv = srv;
  }
  
  @Override
  public void handle(int req, ClientSession clt, byte[] buf, int off, int len) throws Exception {
    final byte[] rep = srv.getRemoteRepos().toBytes();
    // Header.reply is built from req and the client's ID, and the full byte array is sent as the
    // reply body.
    clt.recv(Header.reply(req, 0, clt.getId(), false), rep, 0, rep.length, true);
  }
}
