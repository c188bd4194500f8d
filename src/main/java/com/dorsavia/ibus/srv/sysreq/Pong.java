/*
 * Accepts a pong request and does nothing: no reply is sent and the payload is not read.
 */
package com.dorsavia.ibus.srv.sysreq;

import com.dorsavia.ibus.srv.ClientSession;
import com.dorsavia.ibus.srv.SysHandler;

public final class Pong implements SysHandler  {

  @Override
  public void handle(int req, ClientSession clt, byte[] buf, int off, int len) throws Exception {
    // do nothing here
  }

}
