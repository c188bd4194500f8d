/*
 * Server-side base for one JSON request type that is answered through a promise. handle parses the
 * body into the request class. If the service is an AbstractService, it sets the peer's user on
 * it, calls the subclass handle with the peer's session context, then clears the user again. When
 * the promise settles, its value is serialized and sent with reply, or the failure is logged and
 * sent with replyError. A synchronous exception takes the same error path.
 */
package com.dorsavia.soa.impl.ibus.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.dorsavia.fmk2.util.Promise;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.soa.SessionContext;
import com.dorsavia.soa.User;
import com.dorsavia.soa.impl.AbstractService;
import com.dorsavia.soa.impl.proto.ibus.IbusFrontEnd;

import java.io.IOException;

public abstract class JsonServerPromise<Svc, Req, Resp> extends AbstractRequestHandler {
    /**
     * Per instance and keyed by getClass, so log entries carry the concrete subclass name.
     */
    private final Log log = Logging.get(getClass());

    protected final Svc   service;
    protected final Class<? extends Req> requestClass;
    protected final ObjectMapper mapper;
    protected ObjectReader requestReader;
    protected ObjectWriter responseWriter;

    @Deprecated
    public JsonServerPromise(IbusFrontEnd fe, Svc service, String requestName, Class<? extends Req> requestClass) {
        this(fe, service, requestName, requestClass, JsonUtils.MAPPER);
    }

    public JsonServerPromise(IbusFrontEnd fe, Svc service, String requestName, Class<? extends Req> requestClass, ObjectMapper mapper) {
        super(fe, requestName);
        this.service = service;
        this.requestClass = requestClass;
        // With no request class the body is read as a generic Object, so the subclass receives
        // maps, lists and plain values.
        this.requestReader = (requestClass == null) ? mapper.readerFor(Object.class) : mapper.readerFor(requestClass);
        this.mapper = mapper;
        this.responseWriter = mapper.writer();
    }

    @Override
    protected void handle(final int req, final int peer, byte[] data, int offset, int length) throws Exception {
        try {
            if (log.isDebugEnabled()) log.debug("De-serializing req=" + req + " from peer=" + peer + ": " + new String(data, offset, length));
            if (service instanceof AbstractService) {
                User user = getCurrentUser(peer);
                ((AbstractService) service).setCallingUser(user);
            }
            Promise<Resp> promise;
            try {
                promise = handle(fe.getSessionContext(peer), deserialize(data, offset, length));
            } finally {
                if (service instanceof AbstractService) {
                    ((AbstractService) service).setCallingUser(null);
                }
            }

            promise
                    .then(r -> {
                        log.debug("replying to req=%d peer=%d %s", req, peer, r);
                        reply(req, peer, serializeResponse(r));
                    })
                    .fail(t -> {
                        logFailure(t);
                        replyError(req, peer, t, true);
                    });
        } catch (Exception e) {
            logFailure(e);
            replyError(req, peer, e, true);
        }
    }

    /**
     * Override to change how failures are logged; both error paths call this before replying.
     */
    protected void logFailure(Throwable t) {
        log.error(t, t);
    }

    protected Req deserialize(byte[] data, int offset, int length) throws IOException {
        if (log.isDebugEnabled()) log.debug("Decoding JSON: " + new String(data, offset, length));
        return requestReader.readValue(data, offset, length);
    }

    protected byte[] serializeResponse(Resp r) throws JsonProcessingException {return responseWriter.writeValueAsBytes(r);}

    protected abstract Promise<Resp> handle(SessionContext sc, Req req);
}
