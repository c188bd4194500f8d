/*
 * Handles a thread dump request by having the link dump the local VM's threads, then answering
 * with an empty string.
 */
package com.dorsavia.soa.impl.ibus.link.event;

import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.soa.impl.ibus.link.IbusLink;
import com.dorsavia.soa.impl.ibus.util.XMLRequest;

import java.util.concurrent.CompletableFuture;

/**
 * Perform a thread dump of the local VM
 */
public class OnThreadDump implements XMLRequest {

	private final IbusLink link;

	public OnThreadDump(IbusLink link) {
		this.link = link;
	}

	@Override
	public void execute(int peerId, Config req, CompletableFuture<String> cf) throws Exception {
		link.performThreadDump();
		// The empty reply is set only after performThreadDump returns, so it marks that the dump
		// has finished.
		cf.complete("");
	}
}
