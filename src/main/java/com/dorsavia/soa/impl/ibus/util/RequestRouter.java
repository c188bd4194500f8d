/*
 * Single bus listener that routes each message by its first byte. '<' goes to the XML handler and
 * 'B' to the binary handler, and for requests only, '{' goes to the JSON handler. Any other first
 * byte throws IllegalStateException.
 */
package com.dorsavia.soa.impl.ibus.util;

import com.dorsavia.ibus.DataListener;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;

public class RequestRouter implements DataListener {
    private static final Log log = Logging.get(RequestRouter.class);

    private final XMLRequests xml;
    private final BinRequests bin;
    private final JsonRequestHandler json;

    public RequestRouter(XMLRequests xml, BinRequests bin, JsonRequestHandler json) {
        this.xml = xml;
        this.bin = bin;
        this.json = json;
    }
    @Override
    public void onData(int peerId, byte[] data, int off, int len, boolean isCopy) throws Exception {
        switch (data[off]) {
            case '<': xml. onData(peerId, data, off, len, isCopy); break;
            // The 'B' marker is stripped here. For example, a payload B,5,x,y reaches BinRequests
            // at off+1, which reads 5 as the type and passes x,y on to the handler.
            case 'B':  bin. onData(peerId, data, off + 1, len - 1, isCopy); break;
            default : throw new IllegalStateException("Invalid request");
        }
    }

    @Override
    public void onRequest(int id, int peerId, byte[] data, int off, int len, boolean isCopy) throws Exception {
        if (log.isDebugEnabled()) log.debug(new String(data, off, len));
        switch (data[off]) {
            case '<': xml.onRequest(id, peerId, data, off, len, isCopy); break;
            case 'B':  bin.onRequest(id, peerId, data, off + 1, len - 1, isCopy); break;
            // JSON is passed whole, since the '{' is part of the document.
            case '{':  json.onRequest(id, peerId, data, off, len, isCopy); break;
            default : throw new IllegalStateException("Invalid request");
        }
    }

    @Override
    public void onPublish(int topic, byte[] data, int off, int len, boolean isCopy) throws Exception {
        switch (data[off]) {
            case '<': xml.onPublish(topic, data, off, len, isCopy); break;
            case 'B':  bin.onPublish(topic, data, off, len, isCopy); break;
            default : throw new IllegalStateException("Invalid request");
        }
    }
}
