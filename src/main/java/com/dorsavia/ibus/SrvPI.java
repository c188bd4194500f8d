package com.dorsavia.ibus;

import com.dorsavia.util.PropertyInfo;
import com.dorsavia.util.PropertyInfoLoader;

public interface SrvPI {
	
	/**
	 * Java initializes interface fields in textual order, and every constant below reads through
	 * _L, so _L must stay declared first. Several constants, such as _LISTEN_AUTO_INIT_ACCEPTOR,
	 * _PROXY_CHECK_LOGIN and the CLIENT_TCP group, are aliased by name from ServerInfo and must
	 * keep those names.
	 */
	public static final PropertyInfoLoader _L = new PropertyInfoLoader(SrvPI.class, "/ibus/pty/pty_ibus_srv.xml");
	
	/**
	 * Durations and sizes are written as text with unit suffixes, such as 30s, 200ms, 64kB and
	 * 5MB.
	 */
	public static final PropertyInfo HEARTBEAT_PERIOD = _L.get("heartbeat.period", "30s");
	
	public static final PropertyInfo CLIENT_TCP_LOGON_TIMEOUT = _L.get("client.tcp.logonTimeout", "5s");
	
	public static final PropertyInfo _LISTEN_AUTO_INIT_ACCEPTOR = _L.get("listen.autoInitAcceptor", "true");
	public static final PropertyInfo LISTEN_ADDRESS = _L.get("listen.address", "0.0.0.0");
	public static final PropertyInfo LISTEN_PORT = _L.get("listen.port", null);
	
	public static final PropertyInfo MULTICAST_ADDRESS = _L.get("multicast.address", null);
	public static final PropertyInfo MULTICAST_PORT = _L.get("multicast.port", null);
	public static final PropertyInfo MULTICAST_PACKET_SIZE = _L.get("multicast.packetSize", "1400");
	public static final PropertyInfo MULTICAST_MAX_PACKETS = _L.get("multicast.maxPackets", "10000");
	public static final PropertyInfo MULTICAST_ACK_RATE = _L.get("multicast.ackRate", "10");
	public static final PropertyInfo MULTICAST_HEARTBEAT = _L.get("multicast.heartbeat" , "1s");  
	public static final PropertyInfo MULTICAST_SEND_BUFFER_SIZE = _L.get("multicast.sendBufferSize", null);
	
	public static final PropertyInfo MULTICAST_NAGLE_ENABLED = _L.get("multicast.nagle.enabled", "true");
	
	public static final PropertyInfo MULTICAST_NAGLE_PERIOD = _L.get("multicast.nagle.period", "200ms");
	public static final PropertyInfo MULTICAST_NAGLE_STEP = _L.get("multicast.nagle.step", "2ms");
	
	// if enabled, all proxy connections are really to be authenticated with login/password
	// note that other proxy requests are most likely rejected because of other checks outside 
	// of the login context
	public static final PropertyInfo _PROXY_ALLOW = _L.get("proxy.allow", "false");
	public static final PropertyInfo _PROXY_CHECK_LOGIN = _L.get("proxy.checkLogin", "true");
	
	public static final PropertyInfo CLIENT_TCP_MAX_COUNT = _L.get("client.tcp.maxCount", "300");
	public static final PropertyInfo CLIENT_TCP_SEND_BUFFER_SIZE = _L.get("client.tcp.sendBufferSize", "64kB");
	/**
	 * The alias ties a second key spelling to this same property, so settings written under either
	 * spelling land here.
	 */
	public static final PropertyInfo CLIENT_TCP_RECV_BUFFER_SIZE = _L.get("client.tcp.recvBufferSize", "512kB")
			.aliases("client.tcp.receiveBufferSize"); // backward compatible confusion between recvBufferSize and receiveBufferSize
	
	public static final PropertyInfo CLIENT_TCP_NO_DELAY = _L.get("client.tcp.noDelay", "true");
	public static final PropertyInfo CLIENT_TCP_ASYNC_FLUSH = _L.get("client.tcp.asyncFlush", "true");
	
	public static final PropertyInfo CLIENT_TCP_ASYNC_FLUSH_THREADS = _L.get("client.tcp.asyncFlush.threads", "10");
	public static final PropertyInfo CLIENT_TCP_ASYNC_FLUSH_MAX_LAG = _L.get("client.tcp.asyncFlush.maxLag", "1s");
	public static final PropertyInfo _CLIENT_TCP_ASYNC_FLUSH_USE_OLD_IMPL = _L.get("client.tcp.asyncFlush.useOldImpl", "false");
	public static final PropertyInfo CLIENT_TCP_ASYNC_FLUSH_HIGH_THROUGHPUT = _L.get("client.tcp.asyncFlush.highThroughput", "false");
	
	/**
	 * This size is given as bare bytes with no suffix, unlike its neighbours: 524288 is 512 ×
	 * 1024.
	 */
	public static final PropertyInfo CLIENT_TCP_DEFAULT_BUFFER_SIZE = _L.get("client.tcp.defaultBufferSize", "524288");
	
	/**
	 * ServerInfo.TCP_CLIENT_MAX_BUFFER_SIZE still refers to this constant, so removing it breaks
	 * that alias.
	 */
	@Deprecated
	public static final PropertyInfo _CLIENT_TCP_MAX_BUFFER_SIZE = _L.get("client.tcp.maxBufferSize", "5MB");
	
	public static final PropertyInfo CLIENT_TCP_MAX_PACKETS = _L.get("client.tcp.maxPackets", "16384");
	
	public static final PropertyInfo CLIENT_TCP_LAG_CHECK_PERIOD = _L.get("client.tcp.lagCheckPeriod", "30s");
	public static final PropertyInfo CLIENT_TCP_LAG_CHECK_TIMEOUT = _L.get("client.tcp.lagCheckTimeout", "1s");
	
	public static final PropertyInfo CLIENT_TCP_LOG_THROUGHPUT_ENABLED = _L.get("client.tcp.logThroughput.enabled", "false");
	
	public static final PropertyInfo CLIENT_TCP_LOG_THROUGHPUT_READ_LOG_PERIOD = _L.get("client.tcp.logThroughput.read.logPeriod", "5m");
	public static final PropertyInfo CLIENT_TCP_LOG_THROUGHPUT_READ_BURST_THRESHOLD = _L.get("client.tcp.logThroughput.read.burstThreshold", "1MB");
	
	public static final PropertyInfo CLIENT_TCP_LOG_THROUGHPUT_WRITE_LOG_PERIOD = _L.get("client.tcp.logThroughput.write.logPeriod", "5m");
	public static final PropertyInfo CLIENT_TCP_LOG_THROUGHPUT_WRITE_BURST_THRESHOLD = _L.get("client.tcp.logThroughput.write.burstThreshold", "10MB");
	
	public static final PropertyInfo PUBLISH_MODEL = _L.get("publishModel", null);
	
	public static final PropertyInfo KEY_ENABLE = _L.get("key.enable", "false");
	public static final PropertyInfo KEY_ASYMETRIC_ALGORITHM = _L.get("key.asymetric.algorithm", "RSA");
	public static final PropertyInfo KEY_ASYMETRIC_SIZE = _L.get("key.asymetric.size", "1024");
	public static final PropertyInfo KEY_PUBLIC_KEY_FILE = _L.get("key.publicKeyFile", null);
	public static final PropertyInfo KEY_PRIVATE_KEY_FILE = _L.get("key.privateKeyFile", null);
	
	// change socket implementation for slow clients (several KB/s) over the GPRS network 
	// (or homemade modems with poor TCP/IP stacks)
	
	// switching from nio to old io will result in a performance toll when idle and do not 
	// have any impact when the server is, overall, busy
	
	public static final PropertyInfo CLIENT_TCP_USE_NIO = _L.get("client.tcp.useNIO", "false");
	
	// slow timeout (ms) boundary between breathless (when accessing socket for read or write) and
	// loosing trust (when temporarily blocking for read or write on socket), we go from breathless
	// to loosing trust and loosing trust to breathless automatically based on the connection
	// connection speed, if more than a slow timeout has elapsed to complete an operation, go from
	// breathless to loosing trust (and vice versa)
	public static final PropertyInfo CLIENT_TCP_NIO_SLOW_TIMEOUT = _L.get("client.tcp.nio.slowTimeout", "10ms");
	
}
