/*
 * Handles a kill request from the admin peer. When the context has a kill hook, the hook gets a
 * forced KillRequest, and the future is completed with the hook's XML response or its failure.
 * Without a hook, the process sets an empty response and exits.
 */
package com.dorsavia.soa.impl.ibus.link.event;

import com.dorsavia.fmk2.util.Promise;
import com.dorsavia.fmk2.util.ThrowingConsumer;
import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.soa.KillRequest;
import com.dorsavia.soa.KillResponse;
import com.dorsavia.soa.impl.ibus.link.IbusLink;
import com.dorsavia.soa.impl.ibus.util.XMLRequest;

import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

/**
 * Kill the local VM
 */
public class OnKillClient implements XMLRequest {

	private static final Log log = Logging.get(OnKillClient.class);
	private final IbusLink link;

	public OnKillClient(IbusLink link) {
		this.link = link;
	}

	@Override
	public void execute(int peerId, Config req, CompletableFuture<String> cf) throws Exception {
		// Requests from any peer other than the admin are rejected before anything is killed.
		if (peerId != link.getAdminId())
			throw new IllegalStateException("Request needs to originate from server");
		Function<KillRequest, Promise<KillResponse>> killHook = link.getContext().getKillHook();
		if (killHook != null) {
			// isForced returns true, so every request built here is forced.
			KillRequest killRequest = new KillRequest() {
				@Override
				public boolean isForced() {
					return true;
				}
			};
			killHook.apply(killRequest).then(new ThrowingConsumer<KillResponse>() {
				@Override
				public void acceptThrows(KillResponse r) throws Exception {
					cf.complete(r.toXML());
				}
			}).fail(cf::completeExceptionally);
		} else {
			// The future is completed before System.exit, so a reply is set before the VM stops.
			cf.complete("<response/>");
			log.fatal("Killed by server as no kill hook defined");
			System.exit(13);
		}
	}
}
