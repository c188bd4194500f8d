/*
 * Client side of JsonRequestHandler. The constructor wraps a url and a request object in a
 * JsonRequest and serializes it once as the request body. send hands the object to the bus and
 * returns a promise. The reply is parsed into the response class and resolves that promise, while
 * a bus error rejects it.
 */
package com.dorsavia.soa.impl.ibus.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.dorsavia.fmk2.util.Promise;
import com.dorsavia.fmk2.util.PromiseImpl;
import com.dorsavia.ibus.IBusClient;
import com.dorsavia.ibus.clt.AbstractAsyncRequest;

public class JsonRequestSender<Req, Rep> extends AbstractAsyncRequest {
    private final IBusClient bus;
    private final String      url;
    private final Class<Rep>  respClass;

    private final PromiseImpl<Rep> promise;
    private final ObjectMapper mapper;
    private final ObjectReader responseReader;

    /**
     * Uses the shared JsonUtils.MAPPER.
     */
    @Deprecated
    public JsonRequestSender(IBusClient bus, int peerId, String url, Object request, Class<Rep> respClass) {
        this(bus, peerId, url, request, respClass, JsonUtils.MAPPER);
    }

    public JsonRequestSender(IBusClient bus, int peerId, String url, Object request, Class<Rep> respClass, ObjectMapper mapper) {
        super(peerId, encode(url, request, mapper));
        this.bus = bus;
        this.url = url;
        this.respClass = respClass;
        this.promise = new PromiseImpl<>();
        this.mapper = mapper;
        responseReader = mapper.readerFor(respClass);

    }

    /**
     * Static because it must run inside the super call, before any field is set. A serialization
     * failure becomes an unchecked RuntimeException, so the constructor throws it.
     */
    protected static byte[] encode(String url, Object request, ObjectMapper mapper) {
        try {
            return mapper.writeValueAsBytes(new JsonRequest<>(url, request));
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onResponse(byte[] msg, int off, int len, boolean b) throws Exception {
        promise.resolve(responseReader.readValue(msg, off, len));
    }

    @Override
    public void onError(Exception error) throws Exception {
        promise.reject(error);
    }

    @Override public String toString() {return url;}
    public Promise<Rep> send() {
        bus.sendAsyncRequest(this);
        return promise;
    }

}
