/*
 * Dispatches binary requests to handlers registered by type code. The first payload byte picks the
 * handler and the rest of the bytes are passed to it, while a counter tracks how many messages
 * arrived. Handlers must be registered with add before messages arrive, since a message with an
 * unknown type throws.
 */
package com.dorsavia.soa.impl.ibus.util;

import com.dorsavia.ibus.DataHandler;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.util.IntHashMap3;
import com.dorsavia.util.IntMap;

import java.util.concurrent.atomic.AtomicInteger;

public class BinRequests extends DataHandler {


    private final IntMap<BinRequest> requests;
    private Log log;
    private final AtomicInteger callCount = new AtomicInteger();

    public BinRequests(String logName) {setLogName(logName);
        this.requests = new IntHashMap3<>();
        this.log = Logging.get(BinRequests.class, logName);
    }

    public void setLogName(String logName) {
        this.log = Logging.get(BinRequests.class, logName);
    }

    /**
     * Each type can be registered only once; a second add for the same code throws instead of
     * replacing the first, and returning this allows chained calls.
     */
    public BinRequests add(int type, BinRequest req) {
        if (requests.containsKey(type))
            throw new IllegalStateException("Already contain request "+type);
        requests.put(type, req);
        return this;
    }

    @Override
    public void onData(int peerId, byte[] data, int offset, int length, boolean isCopy) throws Exception {
        // One-way data has no request id, so -1 is passed in its place.
        onRequest(-1, peerId, data, offset, length, isCopy);
    }

    @Override
    public void onRequest(final int rid, final int peer, byte[] buf, int off, int len, boolean cp) throws Exception {
        // Counted before the lookup, so unknown and failing requests are included in the total.
        callCount.incrementAndGet();
        // Java bytes are signed, so a type byte of 0xFF arrives as -1; codes above 127 must be
        // registered as negative ints.
        int reqType = buf[off];
        BinRequest handler= getRequest(reqType);
        if (log.isDebugEnabled())
            log.debug("Received request %d (rid=%d) %s", reqType, rid, handler);
        handler.exec(rid, peer, buf, off + 1, len - 1);

    }

    private BinRequest getRequest(int type) {
        BinRequest req = requests.get(type);
        if (req == null)
            throw new IllegalArgumentException("Unknown request: " + type);
        return req;
    }


    public int getCallCount() {
        return callCount.get();
    }

}
