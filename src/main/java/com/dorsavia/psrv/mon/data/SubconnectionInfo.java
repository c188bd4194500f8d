package com.dorsavia.psrv.mon.data;

/**
 * the content of the sub connection information
 *
 */
public interface SubconnectionInfo {

	public static final String SUB_CONNECTION_STATUS    = "status";

	public static final String SUB_CONNECTION_HAS_ERROR = "hasError";

	
	
}
