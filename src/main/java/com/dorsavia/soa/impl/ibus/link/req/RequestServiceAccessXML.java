/*
 * XML form of the service access request: the same five values go as named values of
 * RequestServiceAccess. The XML reply is parsed into a config and wrapped as ServiceAccessInfo to
 * resolve the public promise, and errors reject it.
 */
package com.dorsavia.soa.impl.ibus.link.req;

import com.dorsavia.fmk2.util.PromiseImpl;
import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.util.Configs;
import com.dorsavia.soa.FrontEndInfo;
import com.dorsavia.soa.ServiceInfo;
import com.dorsavia.soa.impl.SOAContextImpl;
import com.dorsavia.soa.impl.ServiceAccessInfo;
import com.dorsavia.soa.impl.ibus.ServiceAccessInfoImpl;
import com.dorsavia.soa.impl.ibus.util.XMLRequest;

public class RequestServiceAccessXML extends AbstractLinkRequest {
	/**
	 * Public so that whoever sends this request can wait on the result; this class has no exec of
	 * its own.
	 */
	public final PromiseImpl<ServiceAccessInfo> promise = new PromiseImpl<>();
	public RequestServiceAccessXML(SOAContextImpl ctx, int sid, ServiceInfo service, FrontEndInfo protocol) {
		super(ctx, sid, XMLRequest.req("RequestServiceAccess", "type", service.getType(),
				"name", service.getName(), "protocol", protocol.getClientFactoryClass(),
				"processId", service.getProcessId(), "clientProcessId", ctx.getProcessId()));
	}

	@Override
	public void onResponse(byte[] msg, int off, int len, boolean isPartial) {
		Config rep = Configs.parseXml(msg, off, len);
		promise.resolve(new ServiceAccessInfoImpl(rep));
	}

	@Override
	public void onError(Exception err) {
		promise.reject(err);
	}

	@Override
	public String toString() {
		return "IBusLink.requestServiceAccess()";
	}
}
