/*
 * Re-exports the inherited descriptors under one extra alias and gathers all seven into _ALL.
 */
package com.dorsavia.jmx;

import com.dorsavia.util.PropertyInfo;

public interface JmxProperties extends JmxDPI {

	PropertyInfo JMX_REGISTER_CONNECTOR = REGISTER_JMX_CONNECTOR;
	PropertyInfo[] _ALL = { MONITORING, JMX_URL, JMX_RMI_PORT, JMX_REGISTER_CONNECTOR, JMX_URL_SUFFIX,
			RMI_REGISTRY_HOST, RMI_REGISTRY_PORT,
	};

}
