/*
 * Read-only view of one service status change, handed to ServiceMetaListener.
 */
package com.dorsavia.soa;

public interface ServiceMetaEvent {

	String getServiceType();
	String getServiceName();
	ServiceManager getServiceManager();
	ServiceStatus getStatus();
	Throwable getError();
}
