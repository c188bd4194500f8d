package com.dorsavia.soa.resfind.impl.ibus.srv;

import com.dorsavia.soa.SOAContext;
import com.dorsavia.soa.impl.proto.ibus.IbusFrontEnd;
import com.dorsavia.soa.impl.proto.ibus.IbusGateway;
import com.dorsavia.soa.resfind.ResourceFinder;
import com.dorsavia.soa.resfind.impl.ibus.clt.RFClientFactory;

/**
 * Class to handle connection from IBUS to resource-finder services.
 */
public class RFFrontEnd
	extends IbusFrontEnd<ResourceFinder>
{
	/**
	 * Constructor
	 * 
	 * @param service the resource-finder service whose protocol will be implemented
	 */
	public RFFrontEnd(ResourceFinder service)
	{
		// The client factory class is given to the base front end.
		super( service,  RFClientFactory.class );
	}

	@Override
	protected void init(SOAContext ctx, IbusGateway gw)
	{
		// Creating promise handlers
		new PublishSrv(this, service);
        // Handlers register themselves with the front end in their constructors, so the instances
        // are not kept here.
        new LocateSrv(this, service);

        // Creating RF handler
        new SubscribeSrv(this);
	}

	// ------------------------------------------------------------
	// RF SOA implementation methods
	// ------------------------------------------------------------

	@Override
	public RFClientSession createSessionContext( int clientProcessId, int localServiceId )
	{
		// Every session is an RFClientSession; the cast in getSessionContext relies on this.
		return new RFClientSession( bus, clientProcessId, localServiceId );
	}

	@Override
	public RFClientSession getSessionContext( int id )
	{
		return (RFClientSession) super.getSessionContext( id );
	}
}
