/*
 * Answers a heartbeat by echoing the single byte at off back to the client under a system header.
 */
package com.dorsavia.ibus.srv.sysreq;

import com.dorsavia.ibus.proto.Header;
import com.dorsavia.ibus.srv.ClientSession;
import com.dorsavia.ibus.srv.SysHandler;

public final class Heartbeat implements SysHandler  {

  @Override
  public void handle(int req, ClientSession clt, byte[] buf, int off, int len) throws Exception {
    clt.recv(Header.system(clt.getId()), buf, off, 1, true); //send heartbeat response
  }

}
