/*
 * Client-side base for JSON request and response calls. serialize passes the request through the
 * preSerialize hook and writes it with requestWriter. deserialize logs the raw reply text when
 * debug is on, then parses it into the response class through responseReader. The rest of the call
 * flow is inherited from the parent. Subclasses can override the hooks to reshape the request or
 * to parse differently.
 */
package com.dorsavia.soa.impl.ibus.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.soa.impl.proto.ibus.IbusClientService;

import java.io.IOException;

public abstract class JsonClientPromise<CnxData extends AbstractConnectionData, Req, Rsp> extends AbstractClientPromise<CnxData, Req, Rsp>{
    private static final Log log = Logging.get(JsonClientPromise.class);

    protected final ObjectMapper mapper;
    protected final ObjectReader responseReader;
    /**
     * Not final, so a subclass can swap in a writer with its own view or settings after
     * construction.
     */
    protected ObjectWriter requestWriter;
    private final Class<? extends Rsp> responseClass;

    /**
     * Falls back to the shared JsonUtils.MAPPER, which ignores unknown JSON properties.
     */
    @Deprecated
    public JsonClientPromise(IbusClientService<?> clienService, Class<? extends Rsp> responseClass) {
        this(clienService, responseClass, JsonUtils.MAPPER);
    }

    public JsonClientPromise(IbusClientService<?> clienService, Class<? extends Rsp> responseClass, ObjectMapper mapper) {
        super(clienService);
        this.responseClass = responseClass;
        this.mapper = mapper;
        this.requestWriter = mapper.writer();
        this.responseReader = mapper.readerFor(responseClass);
    }

    @Override
    protected Rsp deserialize(byte[] msg, int off, int len) throws IOException {
        if (log.isDebugEnabled()) log.debug("Deserializing in %s: %s: %s", getClass().getName(), responseClass.getSimpleName(), new String(msg, off, len));
        return doDeserialize(msg, off, len);
    }

    /**
     * Override point for custom parsing; deserialize still does the debug logging before calling
     * it.
     */
    protected Rsp doDeserialize(byte[] msg, int off, int len) throws IOException {
        return responseReader.readValue(msg, off, len);
    }

    @Override
    protected byte[] serialize(Req req) throws JsonProcessingException {
        byte[] bytes = requestWriter.writeValueAsBytes(preSerialize(req));
        if (log.isDebugEnabled()) log.debug("Sending JSON %s", new String(bytes));
        return bytes;
    }

    /**
     * Hook for wrapping or replacing the request before it is written; by default the request is
     * sent as it is.
     */
    protected Object preSerialize(Req req) {return req;}
}
