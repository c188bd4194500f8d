/*
 * Handles a request whose payload, after the leading byte at off, is an IXS-encoded RPC wrapper:
 * it parses that payload and hands the result to the server's publishRPC, sending no reply to the
 * client.
 */
package com.dorsavia.ibus.srv.sysreq;

import com.dorsavia.ibus.rpcv2.RPCWrapper;
import com.dorsavia.ibus.srv.ClientSession;
import com.dorsavia.ibus.srv.Server;
import com.dorsavia.ibus.srv.SysHandler;
import com.dorsavia.ixs.parse.IXS;

import java.io.ByteArrayInputStream;

public final class ExportRemote implements SysHandler  {

  private final Server srv;
  
  
  public ExportRemote(Server server) {
    srv = server;
  }



  @Override
  public void handle(int req, ClientSession clt, byte[] buf, int off, int len) throws Exception {
    final ByteArrayInputStream bin = new ByteArrayInputStream(buf, off + 1, len - 1);
    final RPCWrapper<?> wrap = IXS.parse(bin, RPCWrapper.BUILDER);
    srv.publishRPC(wrap);
  }
}
