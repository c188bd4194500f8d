/*
 * Client-side subscription that turns each received event message into an object of the event
 * class. It uses a Jackson reader built once in the constructor. Connection handling and delivery
 * to the subscriber come from AbstractClientIdSubscription.
 */
package com.dorsavia.soa.impl.ibus.util;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.dorsavia.fmk2.util.Subscriber;
import com.dorsavia.fmk2.util.Subscription;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;

public abstract class JsonClientSubscription2<E, C extends AbstractConnectionData, Sub extends Subscription> extends AbstractClientIdSubscription<E, C, Sub> {
    private static final Log log = Logging.get(JsonClientSubscription2.class);

    protected final ObjectMapper mapper;
    protected ObjectReader eventReader;


    public JsonClientSubscription2(Class<E> eventClass, C cnx, Object subject, Subscriber<E> subscriber, ObjectMapper mapper) {
        super(cnx, subject, subscriber);
        this.mapper = mapper;
        this.eventReader = mapper.readerFor(eventClass);
    }

    @Override
    protected E readEvent(byte[] msg, int off, int len) throws Exception {
        // Read once so the log lines before and after parsing agree, and so the payload is copied
        // into a String only when debug is on.
        boolean debugEnabled = log.isDebugEnabled();
        if (debugEnabled) log.debug("Parsing JSON: %s", new String(msg, off, len));
        final E event = eventReader.readValue(msg, off, len);
        if (debugEnabled) log.debug("Parsed: %s", event);
        return event;
    }

}
