/*
 * Turns a SOA context into a server by delegating to ServerIbusLink.makeServer.
 */
package com.dorsavia.soa.impl.ibus.srv;

import com.dorsavia.soa.impl.MakeSOAServer;
import com.dorsavia.soa.impl.SOAContextImpl;

public class MakeSOAServerIbus implements MakeSOAServer {

  @Override
  public void makeServer(SOAContextImpl ctx) throws Exception {
    ServerIbusLink.makeServer(ctx);
  }
}
