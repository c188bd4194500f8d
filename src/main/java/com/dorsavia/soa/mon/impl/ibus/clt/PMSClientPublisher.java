/*
 * Client publisher for one resource type and key. Each publish() merges its values into a local
 * cache and sends them as JSON to the server-side publisher while connected. Creation sends a
 * createPublisher request carrying [type, key]. The reply gives the peer id; the whole cache is
 * then resent, so values published before the reply are not lost, and the promise is resolved.
 */
package com.dorsavia.soa.mon.impl.ibus.clt;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.dorsavia.fmk2.util.Promise;
import com.dorsavia.fmk2.util.PromiseImpl;
import com.dorsavia.ibus.clt.AbstractAsyncRequest;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.soa.impl.ibus.util.AbstractClientResource;
import com.dorsavia.soa.impl.ibus.util.JsonUtils;
import com.dorsavia.soa.mon.Publisher;

import java.util.HashMap;
import java.util.Map;

/** Client side implementation of the {@link Publisher} for IBUS protocol */
public class PMSClientPublisher extends AbstractClientResource<PMSCnxData> implements Publisher {
	private static final Log log = Logging.get(PMSClientPublisher.class);
	private final PMSClient clt;
	private final String resourceType;
	private final String resourceKey;
	/**
	 * Resolved by the first createPublisher reply; PMSClient.getPublisher hands it out through
	 * getPromise.
	 */
	private PromiseImpl<Publisher> promise = new PromiseImpl<>();
	private int peerId;
	/**
	 * Merged state of every publish call, e.g. {load:3} then {mem:5} yields {load:3, mem:5}; all
	 * of it is resent after a createPublisher reply.
	 */
	private final Map<String, Object> cache = new HashMap<>();

	/** Construct a client publisher
	 * @param clt    parent client
	 * @param resourceType resource type of the publisher
	 * @param resourceKey  resource key of the publisher
	 */
	public PMSClientPublisher(PMSClient clt, String resourceType, String resourceKey) {
		this.clt = clt;
		this.resourceType = resourceType;
		this.resourceKey = resourceKey;
		createAutomatically(clt);
	}

	@Override
	public void publish(Map<String, Object> data) {
		if (log.isDebugEnabled()) {
			log.debug("Publishing on %s:%s: %s", resourceType, resourceKey, data);
		}
		if (data != null) cache.putAll(data);
		if (isConnected()) {
			try {
				PMSCnxData c = clt.getConnection();
				// Only the new data is sent, not the cache; while disconnected the call just
				// updates the cache.
				c.sendToPeer(peerId, JsonUtils.MAP_WRITER.writeValueAsBytes(data));
			} catch (JsonProcessingException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** @return the promise of this publisher */
	public Promise<Publisher> getPromise() {
		return promise;
	}

	@Override
	protected int doCreateResource(PMSCnxData cnx) throws Exception {
		AbstractAsyncRequest req = new AbstractAsyncRequest(cnx.createPublisherId, JsonUtils.MAPPER.writeValueAsBytes(new String[] {resourceType, resourceKey})) {
			@Override
			public void onResponse(byte[] msg, int off, int len, boolean chained) throws Exception {
				peerId = JsonUtils.MAPPER.readValue(msg, off, len, Integer.class);
				if (cache.size() > 0) publish(cache);
				// The isPending check keeps any later reply from resolving the promise again.
				if (promise.isPending()) promise.resolve(PMSClientPublisher.this);
			}
		};
		cnx.sendAsyncRequest(req);
		return req.getRequestId();
	}

	@Override
	protected void doCancel(PMSCnxData cnx, int remoteId) {
		// Sends a JSON null body, which PMSServerPub.onData treats as a request to dispose the
		// server-side publisher.
		publish((Map<String, Object>) null);
	}

	@Override
	public void dispose() {
		destroyResource();
	}
}
