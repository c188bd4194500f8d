/*
 * Listens on the bus for host info events and adds each one to the SOA context as a
 * DefaultHostInfo.
 */
package com.dorsavia.soa.impl.ibus.link.event;

import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.ibus.IBusClient;
import com.dorsavia.soa.impl.DefaultHostInfo;
import com.dorsavia.soa.impl.SOAContextImpl;
import com.dorsavia.soa.impl.ibus.util.XMLSubscriber;

/**
 * Event bus message to inform about host info. Only for client processes.
 */
public class OnHostInfo extends XMLSubscriber {

  private final SOAContextImpl ctx;

  public OnHostInfo(IBusClient bus, SOAContextImpl ctx) {
    super(bus, ctx.getEventQueue());
    this.ctx = ctx;
  }

  @Override
  protected void handle(int from, Config msg) throws Exception {
    // On processes whose link is not a client, the event is dropped without effect.
    if (ctx.getLink().isClient()) {
      ctx.addHostInfo(new DefaultHostInfo(msg), false);
    }
  }
}
