/*
 * Declares the JMX-related property descriptors as interface constants, each obtained by key from
 * a PropertyInfoLoader built on an XML resource.
 */
package com.dorsavia.jmx;

import com.dorsavia.util.PropertyInfo;
import com.dorsavia.util.PropertyInfoLoader;

public interface JmxDPI {

	static final PropertyInfoLoader _L = new PropertyInfoLoader(JmxDPI.class, "/jmx/pty/pty_JmxProperties.xml");

	/**
	 * Four keys pass null as the second argument; rmiRegistryHost, registerJmxConnector and
	 * jmxUrlSuffix pass explicit strings.
	 */
	static final PropertyInfo MONITORING = _L.get("monitoring", null);
	static final PropertyInfo JMX_URL = _L.get("jmxUrl", null);
	static final PropertyInfo RMI_REGISTRY_PORT = _L.get("rmiRegistryPort", null);
	static final PropertyInfo RMI_REGISTRY_HOST = _L.get("rmiRegistryHost", "localhost");
	static final PropertyInfo REGISTER_JMX_CONNECTOR = _L.get("registerJmxConnector", "true");
	static final PropertyInfo JMX_RMI_PORT = _L.get("jmxRmiPort", null);
	static final PropertyInfo JMX_URL_SUFFIX = _L.get("jmxUrlSuffix", "imsMonitor");

}
