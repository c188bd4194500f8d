/*
 * Handles the "createPublisher" request. The body is read as a string array, and its first two
 * entries are passed to the monitoring service's getPublisher. The resulting publisher is wrapped
 * in a PMSServerPub bound to the caller's session, and the promise resolves to that wrapper's id.
 */
package com.dorsavia.soa.mon.impl.ibus.srv.req;

import com.dorsavia.fmk2.util.Promise;
import com.dorsavia.soa.SessionContext;
import com.dorsavia.soa.impl.ibus.util.JsonServerPromise;
import com.dorsavia.soa.impl.ibus.util.JsonUtils;
import com.dorsavia.soa.mon.PushMonitoringService;
import com.dorsavia.soa.mon.impl.ibus.srv.PMSClientSession;
import com.dorsavia.soa.mon.impl.ibus.srv.PMSFrontEnd;
import com.dorsavia.soa.mon.impl.ibus.srv.PMSServerPub;

public class CreatePublisher extends JsonServerPromise<PushMonitoringService, String[], Integer>
{
	private final PushMonitoringService svc;

	public CreatePublisher(PMSFrontEnd fe, PushMonitoringService svc)
	{
		super(fe, svc, "createPublisher", String[].class, JsonUtils.MAPPER);
		this.svc = svc;
	}

	@Override
	protected Promise<Integer> handle(SessionContext s, String[] arr)
	{
		// An array with fewer than two entries throws here, before any promise exists, and the
		// session must be a PMSClientSession for the cast.
		return svc.getPublisher(arr[0], arr[1])
				.thenApply(p ->
						new PMSServerPub((PMSClientSession) s, p, fe.getGateway().getServer().getLocalClient(true)
						).getId());
	}
}
