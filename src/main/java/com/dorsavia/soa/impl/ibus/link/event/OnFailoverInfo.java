/*
 * Listens on the bus for failover events and turns each one into a FailoverInfoImpl that is
 * installed in the SOA context. The base class is given the bus and the context's event queue.
 */
package com.dorsavia.soa.impl.ibus.link.event;

import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.ibus.IBusClient;
import com.dorsavia.soa.impl.FailoverInfoImpl;
import com.dorsavia.soa.impl.SOAContextImpl;
import com.dorsavia.soa.impl.ibus.util.XMLSubscriber;

/**
 * Event bus message to inform about failovers
 */
public class OnFailoverInfo extends XMLSubscriber {

	private final SOAContextImpl ctx;

	public OnFailoverInfo(IBusClient bus, SOAContextImpl ctx) {
		super(bus, ctx.getEventQueue());
		this.ctx = ctx;
	}

	@Override
	protected void handle(int from, Config msg) throws Exception {
		FailoverInfoImpl failoverInfo = FailoverInfoImpl.fromConfig(msg);
		ctx.installFailover(failoverInfo, false);
	}

}
