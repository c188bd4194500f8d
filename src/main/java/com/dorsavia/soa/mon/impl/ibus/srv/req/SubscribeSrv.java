/*
 * Serves "subscribe" requests. The request bytes are parsed as a JSON string array holding a
 * resource type and a key, and the monitoring service is subscribed for the caller's session
 * through a PMSServerSub tagged with the request id. getSubscription maps a peer and request id
 * back to the subscription recorded in that peer's session.
 */
package com.dorsavia.soa.mon.impl.ibus.srv.req;

import com.fasterxml.jackson.databind.ObjectReader;
import com.dorsavia.fmk2.util.Subscription;
import com.dorsavia.soa.impl.ibus.util.AbstractSubscriptionHandler;
import com.dorsavia.soa.impl.ibus.util.JsonUtils;
import com.dorsavia.soa.mon.PushMonitoringService;
import com.dorsavia.soa.mon.impl.ibus.srv.PMSClientSession;
import com.dorsavia.soa.mon.impl.ibus.srv.PMSFrontEnd;
import com.dorsavia.soa.mon.impl.ibus.srv.PMSServerSub;

public class SubscribeSrv extends AbstractSubscriptionHandler
{
	private final PushMonitoringService svc;
	private final ObjectReader strArrReader;

	public SubscribeSrv(PMSFrontEnd fe, PushMonitoringService svc)
	{
		super(fe, "subscribe");
		this.svc = svc;
		strArrReader = JsonUtils.MAPPER.readerFor(String[].class);
	}

	@Override
	protected Subscription getSubscription(int peerId, int reqId)
	{
		return ((PMSFrontEnd) fe).getSessionContext(peerId).getSubscription(reqId).getSubscription();
	}

	@Override
	protected void handle(int reqId, int peerId, byte[] data, int offset, int length) throws Exception
	{
		// Only the given slice of the buffer is parsed, and an array shorter than two entries
		// fails at arr[1].
		String[] arr = strArrReader.readValue(data, offset, length);
		String resourceType = arr[0];
		String resourceKey = arr[1];
		PMSClientSession session = (PMSClientSession) fe.getSessionContext(peerId);
		svc.subscribe(resourceType, resourceKey, new PMSServerSub(reqId, session));
	}
}
