/*
 * Narrows the JSON client subscription to the plain Subscription handle type. It passes the event
 * class, connection, subject, subscriber and mapper up to JsonClientSubscription2, which does the
 * event parsing.
 */
package com.dorsavia.soa.impl.ibus.util;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.dorsavia.fmk2.util.Subscriber;
import com.dorsavia.fmk2.util.Subscription;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;

public abstract class JsonClientSubscription<E, C extends AbstractConnectionData> extends JsonClientSubscription2<E, C, Subscription> {
    private static final Log log = Logging.get(JsonClientSubscription.class);

    protected final ObjectMapper mapper;
    protected ObjectReader eventReader;


    /**
     * Uses the shared JsonUtils.MAPPER instead of a mapper supplied by the caller.
     */
    @Deprecated
    public JsonClientSubscription(Class<E> eventClass, C cnx, Object subject, Subscriber<E> subscriber) {
        this(eventClass, cnx, subject, subscriber, JsonUtils.MAPPER);
    }

    public JsonClientSubscription(Class<E> eventClass, C cnx, Object subject, Subscriber<E> subscriber, ObjectMapper mapper) {
        super(eventClass, cnx, subject, subscriber, mapper);
        this.mapper = mapper;
        this.eventReader = mapper.readerFor(eventClass);
    }
}
