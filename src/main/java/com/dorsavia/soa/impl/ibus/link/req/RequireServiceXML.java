/*
 * XML form of RequireService: sends type and name with a caller-given timeout. It resolves its
 * promise with a RemoteServiceInfo built from the reply config and rejects it on error. exec
 * rejects at once when the link is down; otherwise it sends through send inside Promise.compose
 * and returns the promise.
 */
package com.dorsavia.soa.impl.ibus.link.req;

import com.dorsavia.fmk2.util.Promise;
import com.dorsavia.fmk2.util.PromiseImpl;
import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.util.Configs;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.soa.ServiceInfo;
import com.dorsavia.soa.impl.RemoteServiceInfo;
import com.dorsavia.soa.impl.ibus.link.IbusLink;
import com.dorsavia.soa.impl.ibus.util.XMLRequest;

public class RequireServiceXML extends AbstractLinkRequest {
	private static final Log log = Logging.get(RequireServiceXML.class);

	/**
	 * type and name are kept only for toString.
	 */
	public RequireServiceXML(IbusLink link, int sid, String type, String name, long timeout) {
		super(link.getContext(), sid, XMLRequest.req("RequireService", "type", type, "name", name));
		setTimeout(timeout);
		this.link = link;
		this.type = type;
		this.name = name;
	}

	/**
	 * Package-private, so other code in this package can reach the result.
	 */
	final PromiseImpl<ServiceInfo> promise = new PromiseImpl<>();
	private final IbusLink link;
	private final String type;
	private final String name;

	@Override
	public void onResponse(byte[] buf, int off, int len, boolean isPartial) throws Exception {
		Config c = Configs.parseXml(buf, off, len);
		if (log.isDebugEnabled()) {
			log.debug("Got RequireService response: " + c);
		}
		promise.resolve(RemoteServiceInfo.create(c, ctx));
	}

	@Override
	public void onError(Exception err) throws Exception {
		promise.reject(err);
	}

	public Promise<ServiceInfo> exec() {
		if (!link.isConnected()) {
			return Promise.rejectedPromise("Not connected");
		}
		return Promise.compose(() -> {
			send(link.getBus());
			return promise;
		});
	}

	@Override
	public String toString() {
		return String.format("RequireService(%s/%s:%s)", ctx.getProcessId(), type, name);
	}
}
