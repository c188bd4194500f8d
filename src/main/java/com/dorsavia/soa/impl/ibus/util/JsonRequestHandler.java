/*
 * Serves JSON requests that arrive on a bus. Each message is parsed into a JsonRequest on the
 * receiving thread, then the url lookup and the handler run on the event queue. A bound handler
 * takes the request body and returns a promise, whose value is written as JSON and sent with
 * bus.reply. A thrown error, a rejected promise or a failed write is sent back with bus.replyError
 * instead. The constructor registers this object as the bus listener, so requests for urls not yet
 * bound end in an error reply.
 */
package com.dorsavia.soa.impl.ibus.util;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.dorsavia.event.EventQueue;
import com.dorsavia.fmk2.util.Promise;
import com.dorsavia.fmk2.util.ThrowingFunction;
import com.dorsavia.ibus.DataHandler;
import com.dorsavia.ibus.IBusClient;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.util.StrictHashMap;

import java.io.IOException;
import java.util.Map;
import java.util.function.Function;

public class JsonRequestHandler extends DataHandler {
    private final Log log;
    private final IBusClient bus;
    private final EventQueue queue;
    /**
     * Keyed by url; the raw Function type holds handlers from both bind variants.
     */
    private final Map<String, Function> urlHandlers = new StrictHashMap<>("Request handler for URL");
    private final ObjectReader requestReader;
    private final ObjectMapper responseMapper;

    @Deprecated
    public JsonRequestHandler(IBusClient bus, EventQueue queue, String loggingName) {
        this(bus, queue, loggingName, JsonUtils.MAPPER);
    }

    public JsonRequestHandler(IBusClient bus, EventQueue queue, String logName, ObjectMapper mapper) {
        this.bus = bus;
        this.queue = queue;
        this.log = Logging.get(JsonRequestHandler.class, logName);
        requestReader = mapper.readerFor(JsonRequest.class);
        responseMapper = mapper;
        bus.setListener(this);
    }

    @Override
    public void onRequest(int reqId, int peerId, byte[] buf, int off, int len, boolean isCopy) throws Exception {
        if (log.isDebugEnabled()) log.debug("Received: %s", new String(buf, off, len));
        // Parsing happens before the hand-off to the queue, so a malformed message throws out of
        // onRequest and gets no error reply from this class.
        final JsonRequest<?> r = requestReader.readValue(buf, off, len);
        queue.invokeLater(() -> {
            Promise<?> p;
            try {
                // A missing url or a throwing handler lands in the catch below and becomes an
                // error reply.
                p = (Promise<?>) urlHandlers.get(r.url).apply(r.request);
            } catch (Throwable t) {
                log.error(t);
                replyError(reqId, peerId, t);
                return;
            }
            p
                    .then(rep -> {
                        try {
                            bus.reply(reqId, peerId, responseMapper.writeValueAsBytes(rep));
                        } catch (IOException e) {
                            log.error(e, e);
                            replyError(reqId, peerId, e);
                        }
                    })
                    .fail(t -> replyError(reqId, peerId, t));
        });
    }

    public <Req> void bind(String url, ThrowingFunction<Req, ? extends Promise> handler) {urlHandlers.put(url, handler);}
    @Deprecated
    public <Req> void bind(String url, Function<Req, ? extends Promise> handler) {urlHandlers.put(url, handler);}

    /**
     * Logs the full error at debug level, otherwise only its string form at error level.
     */
    private void replyError(int reqId, int peerId, Object t) {
        if (log.isDebugEnabled()) log.debug(t);
        else log.error(String.valueOf(t));
        try {
            bus.replyError(reqId, peerId, (Throwable) t, false);
        } catch (IOException e) {
            log.error(e, e);
        }
    }
}
