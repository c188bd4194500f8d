package com.dorsavia.soa.resfind.impl.ibus.clt;

import com.dorsavia.soa.impl.proto.ibus.AbstractIbusServiceFactory;

/**
 * Service factory for the IBUS-based {@link RFClient} class.
 */
public class RFClientFactory
		extends AbstractIbusServiceFactory
{
	/**
	 * Binds the factory to RFClient, so the service factory creates that class.
	 */
	public RFClientFactory() {
		super(RFClient.class);
	}

}
