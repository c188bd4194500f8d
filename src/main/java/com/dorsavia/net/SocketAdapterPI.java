/*
 * Declares the property keys, defaults and aliases that SocketAdapter reads, loaded through a
 * PropertyInfoLoader with a resource descriptor; host and port are required, the rest are
 * optional.
 */
package com.dorsavia.net;

import com.dorsavia.util.PropertyInfo;
import com.dorsavia.util.PropertyInfoLoader;

public interface SocketAdapterPI {
	PropertyInfoLoader _L = new PropertyInfoLoader(SocketAdapterPI.class, "/icapi/pty/pty_SocketAdapter.xml");

	PropertyInfo HOST = _L.required("host");
	PropertyInfo PORT = _L.required("port");
	/**
	 * The default of -1 leaves connect with no timeout.
	 */
	PropertyInfo TCP_CONNECT_TIMEOUT = _L.get("tcp.connectTimeout", "-1");
	PropertyInfo TCP_BIND_ADDRESS = _L.get("tcp.bindAddress", null);
	PropertyInfo TCP_BIND_PORT = _L.get("tcp.bindPort", "0");
	/**
	 * The older key tcp.useSSL is also accepted.
	 */
	PropertyInfo TCP_TLS_ENABLE = _L.get("tcp.tls.enable", "false").aliases("tcp.useSSL");
	PropertyInfo TCP_TLS_KEY_STORE_PATH = _L.get("tcp.tls.keyStore.path", null);
	PropertyInfo TCP_TLS_KEY_STORE_PASSPHRASE = _L.get("tcp.tls.keyStore.passphrase", null);
	PropertyInfo TCP_TLS_KEY_STORE_TYPE = _L.get("tcp.tls.keyStore.type", "JKS");
	/**
	 * Passed to SSLContext.getInstance; the JKS and SunX509 defaults likewise go to KeyStore and
	 * KeyManagerFactory.
	 */
	PropertyInfo TCP_TLS_PROTOCOL = _L.get("tcp.tls.protocol", "SSL");
	PropertyInfo TCP_TLS_ALGORITHM = _L.get("tcp.tls.algorithm", "SunX509");
	PropertyInfo _TCP_TLS_TRUSTMANAGER = _L.get("tcp.tls.trustmanager", null);
	PropertyInfo TCP_TLS_TRUST_STORE = _L.get("tcp.tls.trustStore", null);
	PropertyInfo TCP_TLS_TRUST_STORE_PASSWORD = _L.get("tcp.tls.trustStorePassword", null);
	PropertyInfo PROXY_HOST = _L.get("proxy.host", null);
	/**
	 * No default; getProxyConf treats -1 as unset.
	 */
	PropertyInfo PROXY_PORT = _L.get("proxy.port", null);
	PropertyInfo PROXY_TYPE = _L.get("proxy.type", "http");
	/**
	 * Compared case-sensitively with proxy.type.
	 */
	String PROXY_TYPE_HTTP = "http";
	String PROXY_TYPE_SOCKS = "socks";
}
