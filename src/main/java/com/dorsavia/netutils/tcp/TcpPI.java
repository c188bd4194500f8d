/*
 * Defines throughput-logging and service-name properties, which are loaded by key through a
 * PropertyInfoLoader.
 */
package com.dorsavia.netutils.tcp;

import com.dorsavia.util.PropertyInfo;
import com.dorsavia.util.PropertyInfoLoader;

public  interface TcpPI {
    /**
     * The loader is bound to /pty_tcplink.xml; each get() pairs a key with a fallback default
     * string.
     */
    PropertyInfoLoader _L = new PropertyInfoLoader(TcpPI.class, "/pty_tcplink.xml");

    PropertyInfo LOG_THROUGHPUT_ENABLED                 = _L.get("logThroughput.enabled", "false");
    PropertyInfo LOG_THROUGHPUT_WRITE_LOG_PERIOD        = _L.get("logThroughput.write.logPeriod", "5m");
    PropertyInfo LOG_THROUGHPUT_READ_LOG_PERIOD         = _L.get("logThroughput.read.logPeriod", "5m");
    PropertyInfo LOG_THROUGHPUT_READ_BURST_THRESHOLD    = _L.get("logThroughput.read.burstThreshold", "10MB");
    PropertyInfo LOG_THROUGHPUT_WRITE_BURST_THRESHOLD   = _L.get("logThroughput.write.burstThreshold", "1MB");

    /**
     * The fallback here is null.
     */
    PropertyInfo _TCP_SERVICE_NAME = _L.get("tcp.serviceName", null);
}
