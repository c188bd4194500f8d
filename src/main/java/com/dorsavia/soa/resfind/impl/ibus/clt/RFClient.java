package com.dorsavia.soa.resfind.impl.ibus.clt;

import com.dorsavia.event.EventQueue;
import com.dorsavia.fmk2.util.Promise;
import com.dorsavia.fmk2.util.Subscriber;
import com.dorsavia.fmk2.util.Subscription;
import com.dorsavia.fmk2.util.evt.ListEvent;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.soa.SOAContext;
import com.dorsavia.soa.impl.AbstractService;
import com.dorsavia.soa.impl.proto.ibus.AbstractIbusServiceFactory;
import com.dorsavia.soa.impl.proto.ibus.IbusClientService;
import com.dorsavia.soa.resfind.PublishStatus;
import com.dorsavia.soa.resfind.ResourceEvent;
import com.dorsavia.soa.resfind.ResourceFinder;
import com.dorsavia.soa.resfind.ResourceInfo;
import com.dorsavia.soa.resfind.ResourceQuery;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Default implementation of the {@link ResourceFinder} client side interface
 * using IBUS message gateway.
 *
 * <br>This class is a sub-class of
 * {@link com.dorsavia.soa.impl.AbstractService} class. Thus
 * a {@link RFClientFactory} class has been implemented
 * to support service creation through the {@code ServiceFactory} of SOAContext.
 *
 * <br><b>Note:</b> This implementation is not thread safe
 */
public class RFClient
        extends AbstractService<ResourceFinder>
        implements IbusClientService<ResourceFinder>, ResourceFinder
{
	// ------------------------------------------------------------
	// Class members
	// ------------------------------------------------------------

	/** Class logger */
	private static final Log log = Logging.get( RFClient.class );

	// ------------------------------------------------------------
	// Member fields
	// ------------------------------------------------------------

	/** Connection data */
	private RFCnxData cnxData;
    /** Cache of published resources */
    private final Map<String, ResourceInfo> cache = new HashMap<>();

	// ------------------------------------------------------------
	// Constructor
	// ------------------------------------------------------------

	/**
	 * Instantiate a new client instance
	 * 
	 * @param ctx the context provided by the {@link RFClientFactory}
	 * @param name the name given by the {@link RFClientFactory}
	 */
	public RFClient(SOAContext ctx, String name)
	{
		super(ctx, ResourceFinder.class, name);
	}

	// ------------------------------------------------------------
	// IbusClientService implementation
	// ------------------------------------------------------------

	@Override
	public void connect(AbstractIbusServiceFactory factory)
	{
		// Building and staging the connection data
		this.cnxData = new RFCnxData( factory );

		// Reconnection
        if( cache.isEmpty() )
        {
            // With nothing cached, there is nothing to restore and the client is ready at once.
            this.fireReady();
        }
        else
        {
            // Republishing
            log.info( "Republishing %d resources", cache.size() );
            // Each cached resource is re-sent in its own request. addToCache is false because the
            // entries are already cached. The replies are not awaited before fireReady.
            for( ResourceInfo r : cache.values() )
                publish( ListEvent.Type.INSERT, Collections.singleton(r), false );
            this.fireReady();
        }
	}

	@Override
	public RFCnxData getConnection()
	{
		// Null until connect has run.
		return this.cnxData;
	}

	// ------------------------------------------------------------
	// ResourceFinder implementation
	// ------------------------------------------------------------

    /** {@inheritDoc} */
    @Override
	public Promise<PublishStatus> publish( ListEvent.Type event, Collection<ResourceInfo> info )
	{
	    // Public publishing always caches the resources once the server accepts them.
	    return publish( event, info, true );
	}

    /**
     * Implementation of {@link #publish(ListEvent.Type, Collection)}.
     *
     * @param event associated event
     * @param info information to publish
     * @param addToCache {@code true} if information shall be added to cache
     * @return publication status promise
     */
	public Promise<PublishStatus> publish(ListEvent.Type event, final Collection<ResourceInfo> info, boolean addToCache)
    {
        if( log.isDebugEnabled() )
            log.debug( "Publish %s %s", event, info );

	    // A new request object is used for each call.
	    PublishClt clt = new PublishClt( this );
	    // The cache is only updated when the promise resolves, keyed by getKey, so a later publish
	    // with the same key replaces the earlier entry.
	    return clt.exec( info ).then( s -> {
            if( addToCache )
                info.forEach( i -> {
                    if( event == ListEvent.Type.DELETE )
                        cache.remove( i.getKey() );
                    else
                        cache.put( i.getKey(), i );
                } );
        } );
    }

    /** {@inheritDoc} */
    @Override
	public Promise<Subscription> subscribe(ResourceQuery query, Subscriber<ResourceEvent> subscriber)
	{
		// SubscribeClt sends the subscription request from its constructor.
		return new SubscribeClt( this, query, subscriber ).getPromise();
	}

	/** {@inheritDoc} */
	@Override
	public Promise<ResourceInfo> locate( ResourceQuery query )
	{
        LocateClt clt = new LocateClt(this);
        return clt.exec( query );
    }

	/** Get the {@link EventQueue} of associated SOA context, eventually
	 * for invokation of subscription handlers.
	 * @return the associated {@link EventQueue}
	 */
	@Override
	public EventQueue getQueue()
	{
		// Subscription handlers dispatch on this queue.
		return ctx.getEventQueue();
	}
}
