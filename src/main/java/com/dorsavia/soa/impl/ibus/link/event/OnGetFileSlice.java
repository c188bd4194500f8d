package com.dorsavia.soa.impl.ibus.link.event;

import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.util.Configs;
import com.dorsavia.io.Serialization;
import com.dorsavia.soa.fileslice.impl.CfgGetFileRequest;
import com.dorsavia.soa.impl.ibus.link.IbusLink;
import com.dorsavia.soa.impl.ibus.util.BinRequest;

import java.io.IOException;
import java.util.Map;

/**
 * Slave side request handling for getting a file slice.
 *
 */
@Deprecated
public class OnGetFileSlice implements BinRequest {
	/**
	 * The enclosing IBus link.
	 */
	private final IbusLink link;

	/**
	 * Instantiates a new request handle on file read requests.
	 *
	 * @param link
	 *            the enclosing IBus link
	 */
	public OnGetFileSlice(IbusLink link) {
		this.link = link;
	}

	/**
	 * Bin request responder to get a file slice. The slice is read through the
	 * remote control and its data are returned; on failure the stack trace is
	 * replied.
	 */
	@Override
	public void exec(int rid, int peer, byte[] buf, int off, int len) throws IOException {
		try {
			Map<?, ?> req = Serialization.toObject(Serialization.MAP_SERIALIZER, buf, off, len);
			com.dorsavia.soa.fileslice.impl.CfgGetFileRequest c = new CfgGetFileRequest(Configs.fromMap(req));
			Config slice = link.getRemoteControl().getSlice(c);
			link.getBus().reply(rid, peer, Serialization.toBytes(slice.toStringMap(), Serialization.MAP_SERIALIZER));

		} catch (Exception ex) {
			link.getBus().replyStack(rid, peer, ex);
		}

	}
}
