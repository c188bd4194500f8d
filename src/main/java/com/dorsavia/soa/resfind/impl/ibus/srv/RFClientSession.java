package com.dorsavia.soa.resfind.impl.ibus.srv;

import com.dorsavia.ibus.srv.LocalClient;
import com.dorsavia.soa.impl.proto.ibus.IbusSessionContext;
import com.dorsavia.soa.resfind.ResourceFinder;
import com.dorsavia.soa.resfind.ResourceInfo;
import com.dorsavia.util.Dispose;

import java.util.Collection;
import java.util.Vector;

/**
 * Context on the server side associated to a given client gateway.
 */
public class RFClientSession extends IbusSessionContext
{
    // ------------------------------------------------------------
    // Constructor
    // ------------------------------------------------------------

    /**
     * Constructor called by RFFrontEnd
     *
     * @param bus connection on which the session has been received
     * @param id client node identifier
     * @param localServiceId local service protocol id
     */
    public RFClientSession(LocalClient bus, int id, int localServiceId)
    {
        // Base constructor
        super(bus, id, localServiceId);
    }

    // ------------------------------------------------------------
    // Member fields
    // ------------------------------------------------------------

    /** collection of subscriptions associated to a related client RF object */
    private final Vector<RFSubscriptionSrv> subscriptions = new Vector<>();
    /**
     * Resources published through this session. Each entry is unregistered when the session is
     * disposed.
     */
    private final Vector<ResourceInfo> resources = new Vector<>();

    // ------------------------------------------------------------
    // Local methods
    // ------------------------------------------------------------

    public void add( RFSubscriptionSrv sub )
    {
        // Ignored after dispose, so a late subscription is not tracked by this session.
        if( !disposed )
            subscriptions.add( sub );
    }

    public void remove( RFSubscriptionSrv sub )
    {
        if( !disposed )
            subscriptions.remove( sub );
    }

    /**
     * Linear search. Throws instead of returning null when the id is unknown.
     */
    public RFSubscriptionSrv getSubscription( int id )
    {
        for( RFSubscriptionSrv s : subscriptions )
            if( s.getId()==id )
                return s;
        throw new RuntimeException( "Subscription not found: "+id );
    }

    @Override
    public void dispose()
    {
        // Base disposal runs first, then the subscriptions are disposed, then every recorded
        // resource is unregistered.
        super.dispose();
        ResourceFinder rf = (ResourceFinder)getService();

        Dispose.dispose( subscriptions );
        for( ResourceInfo r : resources )
            rf.unregister( r );
    }

    public void addAll(Collection<ResourceInfo> info)
    {
        // Duplicates are kept, and unregister is called once for each entry.
        if( disposed )
        {
            ResourceFinder rf = (ResourceFinder)getService();
            for( ResourceInfo r : info )
                rf.unregister( r );
            return;
        }
        resources.addAll( info );
    }
}
