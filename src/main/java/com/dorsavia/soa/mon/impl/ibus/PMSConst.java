package com.dorsavia.soa.mon.impl.ibus;

/**
 * Request names the client resolves to server request ids in PMSCnxData.
 */
public interface PMSConst {
	/** Request code for the create publisher operation */
	String REQ_CREATE_PUBLISHER = "createPublisher";
	/** Request code for the subscribe operation */
	String REQ_SUBSCRIBE = "subscribe";
}
