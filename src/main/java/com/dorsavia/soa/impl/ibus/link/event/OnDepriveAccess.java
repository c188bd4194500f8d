package com.dorsavia.soa.impl.ibus.link.event;

import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.soa.impl.ibus.link.IbusLink;
import com.dorsavia.soa.impl.ibus.util.XMLRequest;

import java.util.concurrent.CompletableFuture;

/**
 * Callback that disposes service when it loses access to the server behind.
 * 
 *
 */
public class OnDepriveAccess implements XMLRequest {

	private static final Log log = Logging.get(OnDepriveAccess.class);

	/**
	 * The enclosing IBus link.
	 */
	private final IbusLink link;

	/**
	 * Instantiates a new event handler respond to deprive access events.
	 *
	 * @param link
	 *            the enclosing IBus link
	 */
	public OnDepriveAccess(IbusLink link) {
		this.link = link;
	}

	/**
	 * Request responder for deprive access message. The named service is
	 * disposed.
	 */
	@Override
	public void execute(int peerId, Config req, CompletableFuture<String> cf) throws Exception {
		if (peerId != link.getAdminId())
			throw new IllegalStateException("Request needs to originate from server");
		DepriveServiceAccess msg = new DepriveServiceAccess(req);
		log.warn("Context lost access to service %s:%s", msg.type, msg.name);
		link.getContext().disposeService(msg.type, msg.name);
	}

	static class DepriveServiceAccess {
		public final String type;
		public final String name;

		public DepriveServiceAccess(Config req) {
			type = req.getString("type");
			name = req.getString("name");
		}
	}
}
