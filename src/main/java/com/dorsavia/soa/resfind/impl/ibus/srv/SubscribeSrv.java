/*
 * Handles "subscribe" requests from clients. Each request's JSON becomes a ResourceQuery. The
 * handler finds the sending peer's session, creates an RFSubscriptionSrv keyed by the request id
 * and records it in that session. It then subscribes to the service with that object as the
 * subscriber. getSubscription later finds the same object by peer id and request id, so a request
 * id identifies a subscription within one client session.
 */
package com.dorsavia.soa.resfind.impl.ibus.srv;

import com.fasterxml.jackson.databind.ObjectReader;
import com.dorsavia.fmk2.util.Subscription;
import com.dorsavia.soa.impl.ibus.util.AbstractSubscriptionHandler;
import com.dorsavia.soa.impl.ibus.util.JsonUtils;
import com.dorsavia.soa.resfind.ResourceFinder;
import com.dorsavia.soa.resfind.ResourceQuery;
import com.dorsavia.soa.resfind.impl.ResourceQueryImpl;
import com.dorsavia.soa.resfind.impl.ibus.RFConst;

/**
 * Handle {@link ResourceFinder#subscribe} queries.
 */
public class SubscribeSrv
        extends AbstractSubscriptionHandler
{
    // ------------------------------------------------------------
    // Member fields
    // ------------------------------------------------------------

    private final RFFrontEnd fe;
    private final ObjectReader requestReader;

    // -----------------------------------------------------------------------
    // Constructors
    // -----------------------------------------------------------------------

    public SubscribeSrv(RFFrontEnd fe)
    {
        super( fe, RFConst.REQ_SUBSCRIBE );
        this.fe = fe;
        this.requestReader = JsonUtils.MAPPER.readerFor( ResourceQueryImpl.class );
    }

    // -----------------------------------------------------------------------
    // Implementation methods
    // -----------------------------------------------------------------------

    @Override
    protected Subscription getSubscription(int peerId, int reqId)
    {
        // The session throws a RuntimeException when it holds no subscription with this request
        // id, for example after cancellation removed it.
        return fe.getSessionContext( peerId )
                .getSubscription( reqId ).getSubscription();
    }

    @Override
    protected void handle(int reqId, int peerId, byte[] data, int offset, int length)
            throws Exception
    {
        // Decoding comes first, so malformed JSON throws before any subscription is added to the
        // session.
        ResourceQuery query = requestReader.readValue( data, offset, length );

        // Accessing the client context
        RFClientSession clt = fe.getSessionContext( peerId );

        // Create client resource info subscription
        RFSubscriptionSrv sub = new RFSubscriptionSrv( clt, reqId );

        // Adding it as a subscription to the context
        clt.add( sub );

        // Requesting
        fe.getService().subscribe( query, sub );
    }
}
