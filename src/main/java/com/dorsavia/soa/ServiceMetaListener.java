/*
 * Receives ServiceMetaEvent notifications, and onEvent may throw any exception to its caller.
 */
package com.dorsavia.soa;

import java.util.EventListener;

public interface ServiceMetaListener extends EventListener {
	void onEvent(ServiceMetaEvent ev) throws Exception;
}
