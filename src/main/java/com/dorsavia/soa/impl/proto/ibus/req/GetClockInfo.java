/*
 * Asks a remote bus service for its clock and records the answer in a shared ClockInfoImpl. exec
 * sends a one-byte request to binServiceId, and the response handler stores the remote timestamp
 * and the local arrival time. It then resolves the promise with that same clock object.
 */
package com.dorsavia.soa.impl.proto.ibus.req;

import com.dorsavia.fmk2.util.Promise;
import com.dorsavia.fmk2.util.PromiseImpl;
import com.dorsavia.ibus.clt.AbstractAsyncRequest;
import com.dorsavia.ibus.clt.tcp.BusConnection;
import com.dorsavia.io.BAIO;
import com.dorsavia.soa.ClockInfo;
import com.dorsavia.soa.impl.ClockInfoImpl;
import com.dorsavia.soa.impl.proto.ibus.SOAConst;
import com.dorsavia.util.TimeProvider;

public class GetClockInfo {
	private final BusConnection bus;
	private final int binServiceId;
	private final ClockInfoImpl clock;
	private final TimeProvider provider;

	public GetClockInfo(BusConnection bus, int binServiceId,
			ClockInfoImpl clock, TimeProvider provider) {
		this.bus = bus;
		this.binServiceId = binServiceId;
		this.clock = clock;
		this.provider = provider;
	}

	public Promise<ClockInfo> exec() {
		PromiseImpl<ClockInfo> promise = new PromiseImpl<>();
		bus.sendAsyncRequest(
				new AbstractAsyncRequest(binServiceId, new byte[] { SOAConst.Connector.BIN_REQ_GET_CLOCK_INFO }) {

					@Override
					public void onResponse(byte[] msg, int off, int len,
							boolean chained) throws Exception {
						// Reads the 8-byte nanosecond time that OnGetClockInfo writes at offset 0
						// of its reply.
						clock.setRemoteTimestamp(BAIO.readLong(msg, off));
						clock.setFinalTimestamp(provider.currentTimeNanos());
						// Every exec writes into the same clock object, so overlapping calls share
						// one result holder.
						promise.resolve(clock);
					}

					@Override
					public void onError(Exception error) throws Exception {
						promise.reject(error);
					}
				});
		return promise;
	}

}
