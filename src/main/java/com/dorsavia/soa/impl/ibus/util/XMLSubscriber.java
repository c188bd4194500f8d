/*
 * Base for subscribers that receive published XML messages, drop those this bus client sent
 * itself, and pass the rest to handle on the event queue. The sender comes from the message's
 * busId attribute, and the topic number is not used. Exceptions thrown by handle are logged rather
 * than propagated.
 */
package com.dorsavia.soa.impl.ibus.util;

import com.dorsavia.event.EventQueue;
import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.util.Configs;
import com.dorsavia.ibus.DataHandler;
import com.dorsavia.ibus.IBusClient;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;

public abstract class XMLSubscriber extends DataHandler
{
    private static final Log log = Logging.get(XMLSubscriber.class);
    private final IBusClient bus;
    private final EventQueue queue;

    public XMLSubscriber(IBusClient bus, EventQueue queue)
    {
        this.bus = bus;
        this.queue = queue;
    }

    @Override
    public void onPublish(int topic, byte[] pData, int offset, int length, boolean isCopy) throws Exception
    {
        Config req = Configs.parseXml(pData, offset, length);
        int from = req.getInt("busId");
        if( from != bus.getId() )
        {
            if( log.isDebugEnabled() )
                log.debug("onPublish: peer=" + from + " " + req);
            queue.invokeLater(() -> {
                try {
                    handle(from, req);
                } catch (Exception e) {
                    log.error(e, e);
                }
            });
        }
    }

    protected abstract void handle(int from, Config req) throws Exception;
}
