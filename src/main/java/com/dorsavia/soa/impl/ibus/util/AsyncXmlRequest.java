/*
 * Sends an XML string to a peer as an asynchronous bus request and exposes the reply as a Promise
 * of String. The constructor encodes the body as UTF-8 and send hands the object to the bus. The
 * bus later calls onResponse or onError, which resolves or rejects the same promise.
 */
package com.dorsavia.soa.impl.ibus.util;

import com.dorsavia.fmk2.util.Promise;
import com.dorsavia.fmk2.util.PromiseImpl;
import com.dorsavia.ibus.IBusClient;
import com.dorsavia.ibus.clt.AbstractAsyncRequest;

import java.nio.charset.StandardCharsets;

public class AsyncXmlRequest extends AbstractAsyncRequest {
    private final PromiseImpl<String> promise = new PromiseImpl<>();
    private final IBusClient bus;
    private final String reqName;

    public AsyncXmlRequest(IBusClient bus, int peerId, String reqName, String xml) {
        super(peerId, xml.getBytes(StandardCharsets.UTF_8));
        this.bus = bus;
        this.reqName = reqName;
    }

    @Override
    public void onResponse(byte[] msg, int off, int len, boolean chained) throws Exception {
        promise.resolve(new String(msg, off, len));
    }

    @Override
    public void onError(Exception error) throws Exception {
        promise.reject(error);
    }

    @Override
    public String toString() {
        return reqName;
    }

    /**
     * Returns the promise at once; it settles only when the bus calls one of the callbacks above.
     */
    public Promise<String> send() {
        bus.sendAsyncRequest(this);
        return promise;
    }
}
