/*
 * Handles a request from the admin peer saying that a client lost access to a service, and revokes
 * that client on every gateway of the context. The service is named by type and name, and the
 * client by process id.
 */
package com.dorsavia.soa.impl.ibus.link.event;

import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.soa.SPService;
import com.dorsavia.soa.impl.ibus.link.IbusLink;
import com.dorsavia.soa.impl.ibus.util.XMLRequest;
import com.dorsavia.soa.impl.proto.ProcessGateway;

import java.util.concurrent.CompletableFuture;

/**
 * Callback that invalidates a client's access to a service on all gateways.
 *
 *
 */
public class OnInvalidateClient implements XMLRequest {

	private static final Log log = Logging.get(OnInvalidateClient.class);

	/**
	 * The enclosing IBus link.
	 */
	private final IbusLink link;

	/**
	 * Instantiates a new event handler for invalidating a client.
	 *
	 * @param link
	 *            the enclosing IBus link
	 */
	public OnInvalidateClient(IbusLink link) {
		this.link = link;
	}

	@Override
	public void execute(int peerId, Config req, CompletableFuture<String> cf) throws Exception {
		// Any sender other than the admin peer gets IllegalStateException before anything changes.
		if (peerId != link.getAdminId())
			throw new IllegalStateException("Request needs to originate from server");
		InvalidateClientMessage msg = new InvalidateClientMessage(req);
		log.warn("Client %s lost access to service %s:%s", msg.processId, msg.type, msg.name);
		// The service is looked up once and passed to each gateway together with the client id.
		SPService<?> service = link.getContext().getService(msg.type, msg.name);
		for (ProcessGateway gw : link.getContext().getGateways()) {
			gw.invalidateClient(service, msg.processId);
		}
	}

	static class InvalidateClientMessage {
		public final String type;
		public final String name;
		public final String processId;

		public InvalidateClientMessage(Config req) {
			type = req.getString("type");
			name = req.getString("name");
			// The client's process id travels under the key client.
			processId = req.getString("client");
		}
	}
}
