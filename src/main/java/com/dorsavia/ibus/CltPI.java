package com.dorsavia.ibus;

import com.dorsavia.util.PropertyInfo;
import com.dorsavia.util.PropertyInfoLoader;

/**
 * Client side PropertyInfo identifiers.
 *
 */
public interface CltPI {

	/**
	 * Every identifier below goes through this loader. The second argument of get is the default,
	 * and null means no default.
	 */
	PropertyInfoLoader _L = new PropertyInfoLoader(CltPI.class, "/ibus/pty/pty_ibus_clt.xml");

	/**
	 * HOST and PORT have no default. IBusFactory.wrap(host, port) sets both.
	 */
	PropertyInfo HOST = _L.get("host", null);
	PropertyInfo PORT = _L.get("port", null);

	/**
	 * Expected values are PUB_TRANSPORT_TCP or PUB_TRANSPORT_MULTICAST. No default is given.
	 */
	PropertyInfo PUB_TRANSPORT = _L.get("pub.transport", null);
	String PUB_TRANSPORT_TCP = "tcp";
	String PUB_TRANSPORT_MULTICAST = "multicast";

	/**
	 * Name of the IBus connection.<br>
	 * Defaults to "IBus"
	 */
	PropertyInfo NAME = _L.get("name", "IBus");

	/**
	 * Timeout to use for requests<br>
	 * Defaults to "30s"
	 */
	PropertyInfo TIMEOUT = _L.get("timeout", "30s");

	/**
	 * Size of the Client shared memory (in bytes)
	 * <p>
	 * Default: 2MB
	 */
	PropertyInfo BUFFER_SIZE = _L.get("bufferSize", "2MB").aliases("sharedBufSize");

	/**
	 * Size of the socket buffer for UDP packets
	 * <p>
	 * Default: 2MB
	 */
	PropertyInfo UDP_BUFFER_SIZE = _L.get("udpBufferSize", "2MB");

	/**
	 * No default is given.
	 */
	PropertyInfo TCP_SERVICE_NAME = _L.get("tcp.serviceName", null);

	/**
	 * Defaults to true, which disables Nagle batching of small TCP writes.
	 */
	PropertyInfo TCP_NO_DELAY = _L.get("tcp.noDelay", "true");

	/**
	 * No default is given. This is the same identifier as ClientInfo.TCP_SEND_BUFSIZE.
	 */
	PropertyInfo TCP_SEND_BUFFER_SIZE = _L.get("tcp.sendBufferSize", null);

	/**
	 * No default is given. This is the same identifier as ClientInfo.TCP_RECV_BUFSIZE.
	 */
	PropertyInfo TCP_RECV_BUFFER_SIZE = _L.get("tcp.recvBufferSize", null);

	/**
	 * Use asynchronous write on TCP sockets.<br>
	 * Defaults to <code>true</code>
	 */
	PropertyInfo TCP_ASYNC_WRITE = _L.get("tcp.asyncWrite", "true");

	/**
	 * Size of the asynchronous write buffer in Client.<br>
	 * Defaults to 1MB
	 */
	PropertyInfo TCP_ASYNC_WRITE_BUFFER_SIZE = _L.get("tcp.asyncWrite.bufferSize", "1MB");

	/**
	 * Use an alternate mode of writing into the asynchronous write buffer to
	 * improve latency of messages.<br>
	 * Defaults to <code>true</code>
	 */
	PropertyInfo TCP_ASYNC_WRITE_LOW_LATENCY = _L.get("tcp.asyncWrite.lowLatency", "true");

	/**
	 * Set TCP connect timeout.<br>
	 * Defaults to <code>-1</code>
	 */
	PropertyInfo TCP_CONNECT_TIMEOUT = _L.get("tcp.connectTimeout", "-1");

	/**
	 * Use new implementation of buffers.<br>
	 * Defaults to <code>true</code>.
	 *
	 * @deprecated
	 */
	@Deprecated
	PropertyInfo USE_NEW_BUFFER_IMPL = _L.get("useNewBufferImpl", "true");

	/**
	 * Takes one of KEY_ENABLE_TRUE, KEY_ENABLE_FALSE or KEY_ENABLE_AUTO. Defaults to auto.
	 */
	PropertyInfo KEY_ENABLE = _L.get("key.enable", "auto");
	String KEY_ENABLE_TRUE = "true";
	String KEY_ENABLE_FALSE = "false";
	String KEY_ENABLE_AUTO = "auto";
	/**
	 * Algorithm and key size for the asymmetric keys used by IBusClient.enableEncryption. For RSA,
	 * the size is the modulus length in bits.
	 */
	PropertyInfo KEY_ASYMETRIC_ALGORITHM = _L.get("key.asymetric.algorithm", "RSA");
	PropertyInfo KEY_ASYMETRIC_SIZE = _L.get("key.asymetric.size", "2048");
	/**
	 * The key files have no default.
	 */
	PropertyInfo KEY_PUBLIC_KEY_FILE = _L.get("key.publicKeyFile", null);
	PropertyInfo KEY_PRIVATE_KEY_FILE = _L.get("key.privateKeyFile", null);

	/**
	 * Enable logging of throughput.<br>
	 * Defaults to <code>false</code>
	 */
	PropertyInfo LOG_THROUGHPUT_ENABLED = _L.get("logThroughput.enabled", "false");
	/**
	 * Throughput write average period.<br>
	 * Defaults to "5m"
	 */
	PropertyInfo LOG_THROUGHPUT_WRITE_LOG_PERIOD = _L.get("logThroughput.write.logPeriod", "5m");
	/**
	 * Throughput read average period.<br>
	 * Defaults to "5m"
	 */
	PropertyInfo LOG_THROUGHPUT_READ_LOG_PERIOD = _L.get("logThroughput.read.logPeriod", "5m");
	/**
	 * Throughput read burst threshold.<br>
	 * Defaults to "10MB"
	 */
	PropertyInfo LOG_THROUGHPUT_READ_BURST_THRESHOLD = _L.get("logThroughput.read.burstThreshold", "10MB");
	/**
	 * Throughput write burst threshold.<br>
	 * Defaults to "1MB"
	 */
	PropertyInfo LOG_THROUGHPUT_WRITE_BURST_THRESHOLD = _L.get("logThroughput.write.burstThreshold", "1MB");
	
}
