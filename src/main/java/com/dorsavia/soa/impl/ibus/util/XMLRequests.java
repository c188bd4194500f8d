/*
 * Dispatches incoming XML requests to XMLRequest handlers registered under the root element name,
 * and turns each handler's future into a bus reply. onRequest parses the message, looks up the
 * handler and runs it on the event queue. When a request id is present, it sends back the result,
 * an error message or a throwable. Plain data arrives through onData with request id -1 and gets
 * no reply.
 */
package com.dorsavia.soa.impl.ibus.util;

import com.dorsavia.event.EventQueue;
import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.util.Configs;
import com.dorsavia.ibus.DataHandler;
import com.dorsavia.ibus.IBusClient;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.soa.impl.ibus.ExpectedError;
import com.dorsavia.util.StrictHashMap;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

public class XMLRequests extends DataHandler
{
    private final IBusClient bus;
    private final EventQueue queue;
    private final Map<String, XMLRequest> requests;
    private Log log;

    public XMLRequests(IBusClient bus, EventQueue queue, String name)
    {
        this.bus = bus;
        this.queue = queue;
        setLogName(name);
        requests = new StrictHashMap<>(name + " request");
        log = Logging.get(XMLRequests.class, name);
    }

    public void setLogName(String name)
    {
        log = Logging.get(XMLRequests.class, name);
    }

    /**
     * Returns this so registrations can be chained.
     */
    public XMLRequests add(String name, XMLRequest req)
    {
        requests.put(name, req);
        return this;
    }

    @Override
    public void onData(int peerId, byte[] pData, int offset, int length, boolean isCopy) throws Exception
    {
        // -1 marks one-way data, so onRequest runs the handler but sends nothing back.
        onRequest(-1, peerId, pData, offset, length, isCopy);
    }

    @Override
    public void onRequest(final int pRequestId, final int peerId, byte[] data, int offset, int length, boolean isCopy) throws Exception
    {
        if( log.isDebugEnabled() )
            log.debug("Received request " + new String(data, offset, length));
        // Parsing happens before the try, so malformed XML propagates to the caller instead of
        // producing an error reply.
        Config req = Configs.parseXml(data, offset, length);
        try {
            XMLRequest r = getRequest(req.getName());
            CompletableFuture<String> promise = r.exec(peerId, req, queue);
            if( pRequestId != -1 )
            {
                promise.thenAccept(rep -> {
                    if( log.isDebugEnabled() )
                        log.debug("Replying to %s with '%s'", req.getName(), rep);
                    try {
                        bus.reply(pRequestId, peerId, rep.getBytes());
                    } catch (Exception e) {
                        log.error(e, "Failed to send reply for %s: '%s'", req.getName(), e);
                    }
                }).exceptionally((ex) -> {
                    try {
                        // Handler failures can arrive wrapped in CompletionException, so the cause
                        // is unwrapped before it is classified.
                        if( ex instanceof CompletionException)
                            ex = ex.getCause();
                        // An ExpectedError goes back to the caller as just its message, while any
                        // other failure is logged and sent as a throwable.
                        if( ex instanceof ExpectedError )
                        {
                            if( log.isDebugEnabled() )
                                log.debug("Sending back error: " + ex);
                            bus.replyError(pRequestId, peerId, ex.getMessage().getBytes());
                        }
                        else
                        {
                            log.error(ex, ex);
                            bus.replyThrowable(pRequestId, peerId, ex);
                        }
                    } catch (Exception e) {
                        log.error(e, "Failed to send error reply for %s: '%s'", req.getName(), e);
                    }
                    // Returning null completes the chained future normally, because the error has
                    // already been reported or logged.
                    return null;
                });
            }
        } catch( final Throwable e ) {
            log.error(e, "Error while handling %s request: '%s'", req.getName(), e);
            // Synchronous failures in lookup or scheduling are answered with the stack only when a
            // reply is expected.
            if( pRequestId != -1 )
                bus.replyStack(pRequestId, peerId, e);
        }
    }

    private XMLRequest getRequest(String op)
    {
        return requests.get(op);
    }
}
