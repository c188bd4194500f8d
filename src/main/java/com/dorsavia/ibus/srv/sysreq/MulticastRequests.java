/*
 * Passes the raw request buffer and offset to the bus controller, ignoring the request number and
 * length.
 */
package com.dorsavia.ibus.srv.sysreq;

import com.dorsavia.ibus.srv.ClientSession;
import com.dorsavia.ibus.srv.SysHandler;
import com.dorsavia.ibus.srv.tcp.BusControlSrv;
import com.dorsavia.ibus.udp.control.UDPClient;

public class MulticastRequests implements SysHandler {

  private final BusControlSrv ctrl;
  
  public MulticastRequests(BusControlSrv controller) {
    ctrl = controller;
  }
  
  @Override
  public void handle(int rq, ClientSession clt, byte[] buf, int off, int len) throws Exception {
    // The cast requires the session to be a UDPClient; any other session type throws
    // ClassCastException.
    ctrl.handle((UDPClient)clt, buf, off);
  }

}
