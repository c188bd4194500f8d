/*
 * Keeps old constant names as deprecated aliases of the SrvPI properties this interface inherits,
 * and adds three plain string constants.
 */
package com.dorsavia.ibus;

import com.dorsavia.util.PropertyInfo;

public interface ServerInfo extends SrvPI {
	
	/**
	 * Each alias holds the same PropertyInfo reference as its target, so old and new names read
	 * one setting; interface fields are implicitly final.
	 */
	@Deprecated public static PropertyInfo _AUTO_ACCEPTOR = _LISTEN_AUTO_INIT_ACCEPTOR;
	@Deprecated public static PropertyInfo LISTEN_ADDR = LISTEN_ADDRESS;
	@Deprecated public static PropertyInfo MULTICAST_ADDR = MULTICAST_ADDRESS;
	@Deprecated public static PropertyInfo MULTICAST_SEND_BUFSIZE = MULTICAST_SEND_BUFFER_SIZE;
	@Deprecated public static PropertyInfo PROXY_LOGIN_CHECK = _PROXY_CHECK_LOGIN;

	/**
	 * The old names put TCP_CLIENT first, while their targets start with CLIENT_TCP.
	 */
	@Deprecated public static PropertyInfo MAX_TCP_CLIENTS = CLIENT_TCP_MAX_COUNT;
	@Deprecated public static PropertyInfo TCP_CLIENT_SEND_BUFSIZE = CLIENT_TCP_SEND_BUFFER_SIZE;
	@Deprecated public static PropertyInfo TCP_CLIENT_RECV_BUFSIZE = CLIENT_TCP_RECV_BUFFER_SIZE;
	@Deprecated public static PropertyInfo TCP_CLIENT_ASYNC_FLUSH = CLIENT_TCP_ASYNC_FLUSH;
	@Deprecated public static PropertyInfo TCP_CLIENT_FLUSH_THREADS = CLIENT_TCP_ASYNC_FLUSH_THREADS;
	@Deprecated public static PropertyInfo TCP_CLIENT_LOGON_TIMEOUT = CLIENT_TCP_LOGON_TIMEOUT;
	
	/**
	 * Its target is itself marked deprecated in SrvPI.
	 */
	@Deprecated public static PropertyInfo TCP_CLIENT_MAX_BUFFER_SIZE = _CLIENT_TCP_MAX_BUFFER_SIZE;
	@Deprecated public static PropertyInfo TCP_CLIENT_NIO_SLOW_TIMEOUT = CLIENT_TCP_NIO_SLOW_TIMEOUT;
	@Deprecated public static PropertyInfo TCP_CLIENT_USE_NIO = CLIENT_TCP_USE_NIO;
	@Deprecated public static PropertyInfo TCP_CLIENT_NODELAY = CLIENT_TCP_NO_DELAY;
	
	@Deprecated public static PropertyInfo TCP_CLIENT_LAG_CHECK_PERIOD = CLIENT_TCP_LAG_CHECK_PERIOD;
	@Deprecated public static PropertyInfo TCP_CLIENT_LAG_CHECK_TIMEOUT = CLIENT_TCP_LAG_CHECK_TIMEOUT;
	
	/**
	 * Plain strings rather than PropertyInfo entries, so no property file lookup backs them.
	 */
	public final static String PUB_MULTICAST = "multicast";
	public final static String PUB_TCP = "tcp";
	public final static String PUB_LOCAL = "local";
	
}
