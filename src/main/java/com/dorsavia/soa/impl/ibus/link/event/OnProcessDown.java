package com.dorsavia.soa.impl.ibus.link.event;

import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.ibus.IBusClient;
import com.dorsavia.soa.impl.SOAContextImpl;
import com.dorsavia.soa.impl.ibus.util.XMLSubscriber;
import com.dorsavia.soa.impl.proto.ProcessGateway;

/**
 * Callback that handles ProcessDown events.
 * 
 *
 */
public class OnProcessDown extends XMLSubscriber {

	private final SOAContextImpl ctx;

	/**
	 * Instantiates a new event handler for process down events. Upon receiving
	 * a process down event, the SoaContext and the process are notified and the
	 * process is invalidated as client on all gateways.
	 *
	 * @param bus
	 *            the bus
	 * @param ctx
	 *            the enclosing SoaContext
	 */
	public OnProcessDown(IBusClient bus, SOAContextImpl ctx) {
		super(bus, ctx.getEventQueue());
		this.ctx = ctx;
	}

	@Override
	protected void handle(int from, Config msg) {
		String processId = msg.getString("processId");
		ctx.onProcessDown(processId);
		ctx.getProcess(processId).onProcessDown();

		for (ProcessGateway gw : ctx.getGateways()) {
			gw.invalidateClient(processId);
		}
	}
}
