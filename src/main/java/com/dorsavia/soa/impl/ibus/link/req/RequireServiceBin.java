/*
 * Asks the peer to provide a service of a given type and name over the binary protocol, using a
 * caller-given timeout, and resolves with a RemoteServiceInfo built from the XML reply.
 */
package com.dorsavia.soa.impl.ibus.link.req;

import com.dorsavia.fmk2.util.Promise;
import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.util.Configs;
import com.dorsavia.io.ByteArrayOutputStream3;
import com.dorsavia.io.IO;
import com.dorsavia.soa.ServiceInfo;
import com.dorsavia.soa.impl.RemoteServiceInfo;
import com.dorsavia.soa.impl.ibus.link.BinReqs;
import com.dorsavia.soa.impl.ibus.link.IbusLink;

import java.io.IOException;

public class RequireServiceBin extends AbstractPromiseRequest<ServiceInfo> {

	/**
	 * Kept for the connection check in exec.
	 */
	private final IbusLink link;

	public RequireServiceBin(IbusLink link, int sid, String type, String name, long timeout) throws IOException {
		super(link.getContext(), sid, serialize(type, name));
		this.link = link;
		setTimeout(timeout);
	}

	/**
	 * Returns an already rejected promise when disconnected, instead of the base exec's unsettled
	 * one.
	 */
	@Override
	public Promise<ServiceInfo> exec() {
		if (!link.isConnected()) {
			return Promise.rejectedPromise("Not connected");
		}
		return super.exec();
	}

	/**
	 * Layout: request code, type, name.
	 */
	private static byte[] serialize(String type, String name) throws IOException {
		try (ByteArrayOutputStream3 res = new ByteArrayOutputStream3(256)) {
			res.write(BinReqs.REQ_REQUIRE_SERVICE);
			IO.writeWord(res, type);
			IO.writeWord(res, name);
			return res.toByteArray();
		}
	}

	@Override
	protected ServiceInfo readValue(byte[] msg, int off, int len) throws IOException {
		Config c = Configs.parseXml(msg, off, len);
		return RemoteServiceInfo.create(c, ctx);
	}
}
