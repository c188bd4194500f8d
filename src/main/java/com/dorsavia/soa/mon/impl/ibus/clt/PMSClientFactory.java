package com.dorsavia.soa.mon.impl.ibus.clt;

import com.dorsavia.soa.impl.proto.ibus.AbstractIbusServiceFactory;

/** IBUS client factory for the monitoring service */
public class PMSClientFactory extends AbstractIbusServiceFactory {

	/**
	 * Tells the base factory which client class to build for this service.
	 */
	public PMSClientFactory() {
		super(PMSClient.class);
	}
}
