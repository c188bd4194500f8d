/*
 * Server side of a subscription. Each event passed to onNext is written as JSON and pushed to the
 * client session as a reply tagged with this subscription's id.
 */
package com.dorsavia.soa.impl.ibus.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.dorsavia.fmk2.util.HasIntId;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.soa.impl.proto.ibus.IbusSessionContext;

public class JsonServerSubscription<E> extends AbstractSubscriptionSrv<E> implements HasIntId {
    private static final Log log = Logging.get(JsonServerSubscription.class);

    protected ObjectWriter eventWriter;

    /**
     * Uses the shared JsonUtils.MAPPER.
     */
    @Deprecated public JsonServerSubscription(IbusSessionContext clt, int id) {
        this(clt, id, JsonUtils.MAPPER);
    }

    public JsonServerSubscription(IbusSessionContext clt, int id, ObjectMapper mapper) {
        super(clt, id);
        this.eventWriter = mapper.writer();
    }

    @Override
    public void onNext(E e) {
        try {
            if (log.isDebugEnabled()) log.debug("Sending JSON to %d/%d: %s", clt.getId(), getId(), e);
            byte[] buf = eventWriter.writeValueAsBytes(e);
            clt.reply(getId(), buf, 0, buf.length, true);
        } catch (JsonProcessingException ex) {
            // An event that fails to serialize is logged and dropped; the subscription keeps
            // running and the client receives nothing for that event.
            log.error(ex, ex);
        }
    }
}
