/*
 * Answers the binary clock request with this process's current time in nanoseconds and ignores the
 * request payload.
 */
package com.dorsavia.soa.impl.proto.ibus.req;

import com.dorsavia.ibus.srv.LocalClient;
import com.dorsavia.ibus.util.Buffer;
import com.dorsavia.io.BAIO;
import com.dorsavia.soa.impl.ibus.util.BinRequest;
import com.dorsavia.util.TimeProvider;

import java.io.IOException;

public class OnGetClockInfo implements BinRequest {
	private final TimeProvider provider;
	private final LocalClient bus;

	public OnGetClockInfo(TimeProvider provider, LocalClient bus) {
		this.provider = provider;
		this.bus = bus;
	}

	@Override
	public void exec(int rid, int peer, byte[] buf, int off, int len)
			throws IOException {
		byte[] rsp = Buffer.getBuffer(8);
		BAIO.writeLong(provider.currentTimeNanos(), rsp, 0);
		// Replies with exactly the 8 bytes written, as a single response that is not chained.
		bus.reply(rid, peer, rsp, 0, 8, true, false);
	}

}
