/*
 * Binary-protocol handler that prepares a service front end for a client announced by the admin
 * peer. It decodes the message, finds the service's front end for the requested protocol and
 * initialises it on first use. It then registers the session token with the front end's Ibus
 * gateway and announces the access token. The reply holds the front end's parameters, sent as
 * UTF-8 JSON.
 */
package com.dorsavia.soa.impl.ibus.link.event;

import com.dorsavia.fmk2.util.Promise;
import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.ConfigImpl;
import com.dorsavia.soa.SPService;
import com.dorsavia.soa.ServiceFrontEnd;
import com.dorsavia.soa.impl.SOAContextImpl;
import com.dorsavia.soa.impl.ibus.link.IbusLink;
import com.dorsavia.soa.impl.ibus.util.AbstractBinRequestHandler;
import com.dorsavia.soa.impl.proto.ibus.IbusGateway;

import java.nio.charset.StandardCharsets;

/**
 * Message to instantiate FrontEnd service access on Client process.
 */
public class OnNotifyServiceAccessBin extends AbstractBinRequestHandler<Config> {

	private final IbusLink link;

	public OnNotifyServiceAccessBin(IbusLink link) {
		super(link.getBus());
		this.link = link;
	}

	@Override
	protected Promise<Config> handle(int rid, int peerId, byte[] buf, int off, int len) throws Exception {
		// Decoding comes before the sender check, so a malformed buffer fails with a parse error
		// whoever sent it.
		NotifyServiceAccessMessage msg = new NotifyServiceAccessMessage(buf, off, len);
		SOAContextImpl ctx = link.getContext();

		// The binary channel is checked against the admin's binary id, not the id used by the XML
		// variant.
		if (peerId != link.getAdminBinId())
			throw new IllegalStateException("Request needs to originate from server");

		SPService<?> svc = ctx.getService(msg.type, msg.name);
		ServiceFrontEnd fe = svc.getFrontEndByClientFactory(msg.protocol);
		// init runs only while the front end is uninitialized, so repeated notifications reuse the
		// same front end.
		if (!fe.isInitialized()) {
			fe.init(ctx);
		}
		// The gateway is found by the front end's gateway id and must be an IbusGateway.
		ctx.getGateway(fe.getGatewayId(), IbusGateway.class).addToken(msg.sessionToken, msg.clientProcessId);
		fe.onFutureServiceRequest(msg.serviceAccessToken, msg.clientProcessId, msg.user);
		Config rep = new ConfigImpl(0);
		rep.addNode("parameters", fe.getParameters());
		return Promise.resolvedPromise(rep);
	}

	@Override
	protected byte[] serializeResponse(Config config) {
		return config.toJSON().getBytes(StandardCharsets.UTF_8);
	}
}
