package com.dorsavia.soa.resfind.impl.ibus.clt;

import com.dorsavia.event.EventQueue;
import com.dorsavia.fmk2.util.Subscriber;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.soa.impl.ibus.util.JsonClientSubscription;
import com.dorsavia.soa.impl.ibus.util.JsonUtils;
import com.dorsavia.soa.resfind.ResourceEvent;
import com.dorsavia.soa.resfind.ResourceQuery;
import com.dorsavia.soa.resfind.impl.ResourceEventImpl;
import com.dorsavia.soa.resfind.impl.json.RFJsonHelper;

import java.util.Arrays;

/**
 * IBUS-based {@link com.dorsavia.fmk2.util.Subscription} on the client side.
 * <br>Its peer is {@link com.dorsavia.soa.resfind.impl.ibus.srv.RFSubscriptionSrv}.
 */
public class SubscribeClt
        extends JsonClientSubscription<ResourceEvent,RFCnxData>
{
    // ------------------------------------------------------------
    // Class members
    // ------------------------------------------------------------

    /** Class logger object of the SubscribeClt, global to the class */
    private static final Log log = Logging.get( SubscribeClt.class );

    // ------------------------------------------------------------
    // Member fields
    // ------------------------------------------------------------

    /** Original subscription query. */
    private final ResourceQuery query;
    /** Queue on which to dispatch events */
    private final EventQueue queue;

    // ------------------------------------------------------------
    // Constructor
    // ------------------------------------------------------------

    /**
     * Constructor
     * 
     * @param clt Related client
     * @param query a resource query
     * @param handler user handler for events produced by matching
     *                subscriptions
     */
    public SubscribeClt(
            RFClient clt,
            ResourceQuery query,
            Subscriber<ResourceEvent> handler )
    {
        // Base constructing
        super( ResourceEvent.class, null, clt, handler, RFJsonHelper.getMapper() );

        this.query = query;
        // The queue is captured once and used for every incoming event.
        this.queue = clt.getContext().getEventQueue();
        // The request is sent from here, so query and queue must be assigned before this call;
        // createInitialRequest reads query.
        createAutomatically( clt );
    }

    @Override
    protected byte[] createInitialRequest()
            throws Exception
    {
        // The query is written with JsonUtils.MAPPER. SubscribeSrv reads it with the same mapper
        // into ResourceQueryImpl.
        return JsonUtils.MAPPER.writeValueAsBytes( query );
    }

    @Override
    protected void onMessage( final byte[] msg, int off, final int len, boolean chained )
    {
        // The buffer may be reused once this call returns, so a copy is dispatched
        final byte[] clone = Arrays.copyOfRange( msg, off, off+len );
        // Decoding and the user handler run through the event queue instead of directly in this
        // receive call.
        queue.testInvokeLater( () -> {
            try
            {
                // Offset is 0 because the copy starts at off. For example, off=12 and len=40 give
                // a 40-byte array read from 0.
                SubscribeClt.super.onMessage( clone, 0, len, chained );
            }
            catch( Exception e )
            {
                // Failures are logged here so they do not escape the queued task.
                log.error( e );
            }
        } );
    }

    @Override
    protected int getPeerId(RFCnxData cnx)
    {
        return cnx.subscribeId;
    }

    @Override
    protected ResourceEventImpl buildResetEvent()
    {
        // No reset event is produced for this subscription.
        return null;
    }
}
