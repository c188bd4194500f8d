/*
 * Server-side subscriber that connects a local subscription to the client's open subscribe
 * request, whose id is subId. onSubscribe stores the subscription and sends an empty chained
 * reply, which the client reads as success. onCancelled sends the final reply and onError sends
 * the throwable. Those two replies end the client request.
 */
package com.dorsavia.soa.impl.ibus.util;

import com.dorsavia.fmk2.util.IdSubscription;
import com.dorsavia.fmk2.util.Subscriber;
import com.dorsavia.fmk2.util.Subscription;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.soa.impl.proto.ibus.IbusSessionContext;
import com.dorsavia.util.Empty;

/**
 * Server-side subscription.
 */
public abstract class AbstractSubscriptionSrv<E> implements Subscriber<E> {

    private static final Log log = Logging.get(AbstractSubscriptionSrv.class);

    protected final IbusSessionContext clt;
    /**
     * This is the request id of the client's subscribe request, so every reply here goes back on
     * that request.
     */
    private final int subId;
    private Subscription sub;

    public AbstractSubscriptionSrv(IbusSessionContext clt, int subId) {
        this.clt = clt;
        this.subId = subId;
    }

    /**
     * This needs onSubscribe to have stored the subscription first.
     */
    public void cancel() {
        if (log.isDebugEnabled())
            log.debug("cancel");
        this.sub.cancel();
    }

    @Override
    public void onCancelled(Subscription sub) {
        if (log.isDebugEnabled())
            log.debug("onCancelled");
        // Replying here closes the pending request initiated by the client to subscribe
        clt.reply(subId, Empty.BYTE_ARRAY);
    }

    @Override
    public void onSubscribe(Subscription sub) {
        if (log.isDebugEnabled())
            log.debug("onSubscribe");

        // The subscription is stored before the reply, so cancel and getSubscription work as soon
        // as the client learns of the success.
        this.sub = sub;

        // Replying here closes the pending request initiated by the client to subscribe
        clt.reply(subId, Empty.BYTE_ARRAY, 0, 0, true);
    }

    @Override
    public void onError(Subscription s, Object source, Throwable t) {
        // The throwable is sent on the subscribe request, which the client turns into
        // onSubscribeError.
        clt.replyThrowable(subId, t);
    }

    @Deprecated
    public IdSubscription getSub() {
        return (IdSubscription) sub;
    }

    public Subscription getSubscription() {
        return sub;
    }

    public int getId() {
        return subId;
    }

    public void dispose() {
        cancel();
    }
}
