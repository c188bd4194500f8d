/*
 * Answers a binary lookup of a service by type and name with its ServiceInfo, serialized as UTF-8
 * XML.
 */
package com.dorsavia.soa.impl.ibus.srv.event;

import com.dorsavia.fmk2.util.Promise;
import com.dorsavia.fmk2.util.PromiseImpl;
import com.dorsavia.io.BAIO;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.soa.ServiceInfo;
import com.dorsavia.soa.impl.ibus.srv.SOABus;
import com.dorsavia.soa.impl.ibus.util.AbstractBinRequestHandler;

import java.nio.charset.StandardCharsets;

public class OnRequireServiceBin extends AbstractBinRequestHandler<ServiceInfo>
{
	private static final Log log = Logging.get(OnRequireServiceBin.class);
	private final SOABus soa;
	
	
	public OnRequireServiceBin(SOABus soa)
	{
		super(soa.getAdminBin());
		
		this.soa = soa;
	}

	@Override
	protected Promise<ServiceInfo> handle(int rid, int peer, byte[] buf, int off, int len)
	{
		int [] pos = {off};
		String type = BAIO.readWord(buf, pos);
		String name = BAIO.readWord(buf, pos);
		ServiceInfo si = soa.getContext().getServiceInfo(type, name);
		if (log.isDebugEnabled())
			log.debug("onRequireService: got " + si);
		
		PromiseImpl<ServiceInfo> promise = new PromiseImpl<>();
		// The promise is resolved only when the lookup found a service; for an unknown service
		// nothing here resolves or rejects it, and only a debug line is logged.
		if (si != null) {
			promise.resolve(si);
		} else if (log.isDebugEnabled()) {
			log.debug("Service not found: " + type + "-" + name);
		}
		
		return promise;
	}

	@Override
	protected byte[] serializeResponse(ServiceInfo resp)
	{
		return resp.toXML().getBytes(StandardCharsets.UTF_8);
	}	
}
