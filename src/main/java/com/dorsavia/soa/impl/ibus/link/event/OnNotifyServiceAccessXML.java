/*
 * Reads the access notification from a request Config and checks that it came from the admin peer.
 * It then prepares the service's front end for the given protocol and registers the client's
 * session token with its Ibus gateway. The reply is the front end's parameters under a parameters
 * node, rendered as XML with root reply.
 */
package com.dorsavia.soa.impl.ibus.link.event;

import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.ConfigImpl;
import com.dorsavia.soa.SPService;
import com.dorsavia.soa.ServiceFrontEnd;
import com.dorsavia.soa.impl.SOAContextImpl;
import com.dorsavia.soa.impl.ibus.link.IbusLink;
import com.dorsavia.soa.impl.ibus.util.XMLRequest;
import com.dorsavia.soa.impl.proto.ibus.IbusGateway;

import java.util.concurrent.CompletableFuture;

/**
 * Message to instantiate FrontEnd service access on Client process.
 */
public class OnNotifyServiceAccessXML implements XMLRequest {

	private final IbusLink link;

	public OnNotifyServiceAccessXML(IbusLink link) {
		this.link = link;
	}

	@Override
	public void execute(int peerId, Config req, CompletableFuture<String> cf) throws Exception {
		NotifyServiceAccessMessage msg = new NotifyServiceAccessMessage(req);
		SOAContextImpl ctx = link.getContext();

		// The message is parsed before this check, so bad token values fail with
		// NumberFormatException whoever sent them.
		if (peerId != link.getAdminId())
			throw new IllegalStateException("Request needs to originate from server");

		SPService svc = ctx.getService(msg.type, msg.name);
		ServiceFrontEnd fe = svc.getFrontEndByClientFactory(msg.protocol);
		if (!fe.isInitialized()) {
			fe.init(ctx);
		}
		ctx.getGateway(fe.getGatewayId(), IbusGateway.class).addToken(msg.sessionToken, msg.clientProcessId);
		// The user is null when the request carries no user string.
		fe.onFutureServiceRequest(msg.serviceAccessToken, msg.clientProcessId, msg.user);
		Config rep = new ConfigImpl();
		Config parameters = fe.getParameters();
		rep.addNode("parameters", parameters);
		cf.complete(rep.toXML("reply"));
	}
}
