package com.dorsavia.soa.resfind.impl.ibus.srv;

import com.dorsavia.fmk2.util.Subscription;
import com.dorsavia.soa.impl.ibus.util.JsonServerSubscription;
import com.dorsavia.soa.impl.ibus.util.JsonUtils;
import com.dorsavia.soa.resfind.ResourceEvent;
import com.dorsavia.soa.resfind.impl.ResourceEventImpl;

/**
 * Server side internal tool for resource finder library.
 * <ul>Instances of this class are associated to a given client service. It
 * 	acts as intermediary between a given {@link Subscription} and its client.</ul>
 */
public class RFSubscriptionSrv
	extends JsonServerSubscription<ResourceEvent>
{
	// ---------------------------------------------------------------------------------------------------- //
	// Constructor
	// ---------------------------------------------------------------------------------------------------- //

    /**
     * Constructor
     * 
     * @param clt the client context to which this subscription is associated
     * @param id the request id needed to respond to the client
     */
    public RFSubscriptionSrv(RFClientSession clt, int id)
	{
		// Base class constructing
		super(clt, id, JsonUtils.MAPPER);

		// Preparing events
        eventWriter = JsonUtils.MAPPER.writerFor( ResourceEventImpl.class );
    }

    // ---------------------------------------------------------------------------------------------------- //
    // Subscriber methods
    // ---------------------------------------------------------------------------------------------------- //

    @Override
    public void onCancelled(Subscription sub)
    {
        // Base handling runs first, then the subscription is detached so session dispose no longer
        // disposes it.
        super.onCancelled( sub );
        ((RFClientSession)clt).remove( this );
    }

    @Override
    public void onError(Subscription sub, Object source, Throwable t)
    {
        // An error ends the subscription, so it is detached from the session the same way as a
        // cancel.
        super.onError( sub, source, t );
        ((RFClientSession)clt).remove( this );
    }
}
