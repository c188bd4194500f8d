/*
 * Asks a peer for access to a service over the binary protocol and resolves with a
 * ServiceAccessInfo built from the JSON reply. serialize writes the request code followed by five
 * words in a fixed order. readValue parses the reply slice into a config, keeping unknown entries,
 * before wrapping it.
 */
package com.dorsavia.soa.impl.ibus.link.req;

import com.dorsavia.fmk2.util.cfg.util.Configs;
import com.dorsavia.fmk2.util.cfg.util.JsonConfigParser;
import com.dorsavia.io.ByteArrayOutputStream3;
import com.dorsavia.io.IO;
import com.dorsavia.soa.FrontEndInfo;
import com.dorsavia.soa.SOAContext;
import com.dorsavia.soa.ServiceInfo;
import com.dorsavia.soa.impl.SOAContextImpl;
import com.dorsavia.soa.impl.ServiceAccessInfo;
import com.dorsavia.soa.impl.ibus.ServiceAccessInfoImpl;
import com.dorsavia.soa.impl.ibus.link.BinReqs;

import java.io.ByteArrayInputStream;
import java.io.IOException;

public class RequestServiceAccessBin extends AbstractPromiseRequest<ServiceAccessInfo> {
	public RequestServiceAccessBin(SOAContextImpl ctx, int sid, ServiceInfo service, FrontEndInfo protocol) throws IOException {
		super(ctx, sid, serialize(ctx, service, protocol));
	}

	/**
	 * Field order: service type, service name, the front end's client factory class, the service's
	 * process id, then the requesting process id.
	 */
	private static byte[] serialize(SOAContext ctx, ServiceInfo service, FrontEndInfo protocol) throws IOException {
		try (ByteArrayOutputStream3 res = new ByteArrayOutputStream3(256)) {
			res.write(BinReqs.REQ_REQUEST_SERVICE_ACCESS);
			IO.writeWord(res, service.getType());
			IO.writeWord(res, service.getName());
			IO.writeWord(res, protocol.getClientFactoryClass());
			IO.writeWord(res, service.getProcessId());
			IO.writeWord(res, ctx.getProcessId());
			return res.toByteArray();
		}
	}

	@Override
	protected ServiceAccessInfo readValue(byte[] msg, int off, int len) throws Exception {
		return new ServiceAccessInfoImpl(Configs.parseJson(null,
			new ByteArrayInputStream(msg, off, len), JsonConfigParser.UnknownEntryBehaviour.INCLUDE, false));
	}
}
