package com.dorsavia.ibus.clt;

import com.dorsavia.TimeoutException;
import com.dorsavia.io.BAIO;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.util.IntHashMap3;
import com.dorsavia.util.IntMap;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * List of requests being handled.
 * 
 */
public class BusReqs {
	private static final Log log = Logging.get(BusReqs.class);
	private final AtomicInteger reqCounter = new AtomicInteger();
	private final IntMap<IBusRequest> reqs = new IntHashMap3<IBusRequest>(128);

	protected int makeRequestId() {
		return reqCounter.incrementAndGet();
	}

	/**
	 * Dispatch response to the right stream object.
	 * 
	 * @param head
	 *            header buffer, containing delivery mode and request id
	 * @param headerOffset
	 *            offset in header buffer to start reading the header at
	 * @param msg
	 *            rest of message
	 * @param off
	 *            offset in message to start reading this buffer at
	 * @param len
	 *            number of bytes to read from this buffer
	 * @return true if dispatched to a request, false if no request with the
	 *         request id read from the header was found.
	 */
	public boolean dispatchResponse(byte[] head, int headerOffset, byte[] msg, int off, int len) {
		// dispatch to relevant request; request id is at offset 7 in header
		int reqId = BAIO.readInt(head, headerOffset + 7);

		IBusRequest req;
		synchronized (reqs) {
			req = reqs.get(reqId);
		}
		if (req != null) {
			req.onData(head, headerOffset, msg, off, len);
			return true;
		} else return false;
	}

	/**
	 * Register a new request.
	 * 
	 * @param req
	 */
	public void addRequest(IBusRequest req) {
		synchronized (reqs) {
			if (reqs.containsKey(req.getId())) throw new RuntimeException("Already got a request " + req.getId());
			reqs.put(req.getId(), req);
		}
	}

	/**
	 * Delete an existing request.
	 * 
	 * @param req
	 */
	public void deleteRequest(IBusRequest req) {
		synchronized (reqs) {
			IBusRequest old = reqs.remove(req.getId());
			if (old == null) {
				if (log.isDebugEnabled()) log.debug("No such request: %d", req.getId());
			} else if (old != req) {
				log.warn("Removed request " + old + " != " + req);
			}
			reqs.notifyAll();
		}
	}

	/**
	 * Interrupt all pending requests.
	 */
	public void cancelRequests() {
		IBusRequest[] arr;
		synchronized (reqs) {
			arr = reqs.toArray(new IBusRequest[0]);
			reqs.clear();
			reqs.notifyAll();
		}
		for (IBusRequest req : arr)
			req.interrupt();
	}

	/**
	 * Wait for all current requests to be over (success, error, exception or
	 * interrupted) before returning.
	 * 
	 * @param timeout
	 *            maximum timeout in milliseconds
	 * @throws InterruptedException
	 *             if interrupted while waiting
	 * @throws TimeoutException
	 *             if requests are still pending after timeout
	 */
	public void sync(long timeout) throws InterruptedException {
		long stop = System.currentTimeMillis() + timeout;
		synchronized (reqs) {
			while (reqs.size() > 0) {
				long time = Math.max(0, stop - System.currentTimeMillis());
				if (time == 0) throw new TimeoutException();
				reqs.wait(time);
			}
		}
	}
}
