package com.dorsavia.soa.resfind.impl.ibus.clt;

import com.dorsavia.soa.impl.ibus.util.AbstractConnectionData;
import com.dorsavia.soa.impl.proto.ibus.AbstractIbusServiceFactory;
import com.dorsavia.soa.resfind.impl.ibus.RFConst;

/**
 * Holds the data for connection of a resource finder client to
 * the right service.
 */
public class RFCnxData extends AbstractConnectionData {

	/** RF registration protocol */
	public final int registerId;
	/** RF subscription protocol */
	public final int subscribeId;
    /** RF location/search protocol */
    public final int locateId;

	/**
	 * Staging the connection data for the given factory
	 * 
	 * @param factory Factory that instantiated the related service
	 */
	public RFCnxData(AbstractIbusServiceFactory factory)
	{
		// Server ids are resolved once here. connect builds a new instance each time, so the ids
		// are refreshed on every reconnect.
		super( factory );

		// Caching server ids
		this.registerId = factory.getServerId( RFConst.REQ_PUBLISH );
		this.subscribeId = factory.getServerId( RFConst.REQ_SUBSCRIBE );
		this.locateId = factory.getServerId( RFConst.REQ_LOCATE );
	}
}
