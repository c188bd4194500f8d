/*
 * Wraps one TCP socket, which may use TLS or go through an HTTP or SOCKS proxy, behind the
 * HasIOStream connect, stream and close contract. When built from Properties, connect reads host,
 * port, timeout, bind point, TLS and proxy settings from them; it then resolves the host, builds
 * and connects the socket, and hands it to the configurator. Progress and failures go to a
 * ConnectionLogger, which setConnectable replaces. A nested timeout manager keeps its state across
 * connect calls, so each timed-out attempt lengthens the next. The streams work only after connect
 * succeeds, and close clears the socket so a later connect opens a new one.
 */
package com.dorsavia.net;

import com.dorsavia.io.Files;
import com.dorsavia.io.HasIOStream;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.util.Check;
import com.dorsavia.util.HasProperties;
import com.dorsavia.util.PropertyInfo;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.util.Properties;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class SocketAdapter implements HasIOStream {
	private static final Log LOG = Logging.get(SocketAdapter.class);
	/**
	 * Per-instance log; the Properties constructor swaps in one tagged with the name property.
	 */
	private Log log = LOG;
	private InetAddress addr;
	/**
	 * Volatile so that socket writes made by connect or close are visible to threads that call
	 * isConnected or close; null when not connected and after a failed attempt.
	 */
	private volatile Socket socket;
	private int port;
	private String host;
	/**
	 * Multiplies the connect timeout by 1.5 after each timeout, capped at 5 times the configured
	 * value.
	 */
	private final TimeoutMgr timeoutMgr = new TimeoutMgr(1.5, 5);
	private SocketConfigurator cfg;
	private Properties info;
	private InetSocketAddress bindpoint;
	private boolean useSSL;
	public static final PropertyInfo BIND_ADDRESS = SocketAdapterPI.TCP_BIND_ADDRESS;
	public static final PropertyInfo BIND_PORT = SocketAdapterPI.TCP_BIND_PORT;
	public static final PropertyInfo USE_SSL = SocketAdapterPI.TCP_TLS_ENABLE;
	public static final String UNDEFINED_HOST = "undefined_host";
	/**
	 * Starts with no listener; setConnectable replaces it.
	 */
	private ConnectionLogger logger = new ConnectionLogger(null);
	private Proxy proxy = null;

	/**
	 * The settings are read in connect rather than here, so changes to info before each connect
	 * take effect.
	 */
	public SocketAdapter(Properties info) {
		this.info = info;
		final String name = info.getProperty("name");
		if(name != null) {
			log = Logging.get(getClass(), name);
		}
	}

	/**
	 * Only this constructor checks the port; without Properties, connect uses no bind, no TLS, no
	 * proxy and an unlimited timeout.
	 */
	public SocketAdapter(String host, int port) {
		if(port <= 0)
			throw new IllegalArgumentException("Invalid port: "+port);
		this.host = Check.notNull("host", host);
		this.port = port;
	}

	public SocketAdapter(InetAddress addr, int port) {
		this.addr = Check.notNull("address", addr);
		this.port = port;
	}

	/**
	 * Adopts an existing socket; if it is already connected, connect does nothing.
	 */
	public SocketAdapter(Socket socket) {
		this.socket = Check.notNull("socket", socket);
		this.addr = socket.getInetAddress();
		this.port = socket.getPort();
	}

	/**
	 * Applies the configurator at once if a connection is open; connect also applies it after each
	 * later connection.
	 */
	public void setConfigurator(SocketConfigurator cfg) {
		this.cfg = cfg;
		if(isConnected() && cfg != null) {
			cfg.configure(socket);
		}
	}

	public Socket getSocket() {
		return socket;
	}

	@Override
	public void connect() throws IOException {
		// Returns at once when a connected socket already exists.
		if(socket==null || !socket.isConnected()) {
			if(info != null) {
				host = (String) SocketAdapterPI.HOST.get(info);
				port = SocketAdapterPI.PORT.getInt(info);
				// reset keeps the grown timeout unless the configured value changed.
				timeoutMgr.reset(SocketAdapterPI.TCP_CONNECT_TIMEOUT.getDuration(info));
				String bindAddress = SocketAdapterPI.TCP_BIND_ADDRESS.getString(info);
				int bindPort = SocketAdapterPI.TCP_BIND_PORT.getInt(info);
				// Bind rules: a port alone binds the wildcard address at that port; an address
				// binds that address with the port, where 0 picks any free port; neither means no
				// bind.
				if(bindAddress==null && bindPort != 0) {
					bindpoint = new InetSocketAddress(bindPort);
				}
				else if(bindAddress != null) {
					bindpoint = new InetSocketAddress(bindAddress, bindPort);
				}
				else {
					bindpoint = null;
				}
				useSSL = SocketAdapterPI.TCP_TLS_ENABLE.getBoolean(info);
				proxy = getProxyConf(info);
			}

			// Host names are resolved again on each attempt, and the placeholder name raises
			// UndefinedHostException before anything is logged.
			if(host != null) {
				checkHostName(host);
				addr = InetAddress.getByName(host);
			}
			else if(addr != null) {
				checkHostName(addr.getHostName());
			}

			logger.connecting(addr + ":" + port);
			try {
				createAndConnectSocket(addr, port, bindpoint, timeoutMgr);
				logger.connected("Physically connected");
			}
			catch(final Throwable t) {
				logger.failed(t);
				throw new IOException(logger.getLastErrorMessage(), t);
			}

			if(cfg != null && isConnected()) {
				cfg.configure(socket);
			}
		}
	}

    private Proxy getProxyConf(Properties info) throws IOException {
        final String proxyHost = SocketAdapterPI.PROXY_HOST.getString(info);
        final int proxyPort = SocketAdapterPI.PROXY_PORT.getInt(info);

        // A port of -1 means unset; a host without a port, or a port without a host, is rejected.
        if(proxyHost == null && proxyPort == -1) {
            return null;
        }
        else if(proxyHost == null || proxyPort == -1) {
            throw new IOException("Got "+SocketAdapterPI.PROXY_HOST+"="+proxyHost+" and "+SocketAdapterPI.PROXY_PORT+"="+proxyPort+
                    ": either both or none should be set at the same time.");
        }
        else {
            final InetSocketAddress address = new InetSocketAddress(proxyHost, proxyPort);
            final String proxyType = SocketAdapterPI.PROXY_TYPE.getString(info);

            // Type strings match case-sensitively, so HTTP in capitals is rejected.
            if(SocketAdapterPI.PROXY_TYPE_HTTP.equals(proxyType)) {
                return new Proxy(Proxy.Type.HTTP, address);
            }
            else if(SocketAdapterPI.PROXY_TYPE_SOCKS.equals(proxyType)) {
                return new Proxy(Proxy.Type.SOCKS, address);
            }
            throw new IOException("Unknown proxy type "+proxyType+
                    ", only "+SocketAdapterPI.PROXY_TYPE_HTTP+" or "+SocketAdapterPI.PROXY_TYPE_SOCKS+" are allowed for "+SocketAdapterPI.PROXY_TYPE);
        }
    }

	private void checkHostName(final String hostName) throws UndefinedHostException {
		if(UNDEFINED_HOST.equalsIgnoreCase(hostName))
			throw new UndefinedHostException("host not defined yet");
	}

	private void createAndConnectSocket(
			InetAddress addr,
			int port,
			SocketAddress bindpoint,
			TimeoutMgr manager
			) throws Exception {
		try {
			// TLS takes precedence; with TLS and a proxy, createSSLSocket returns a socket already
			// connected through the proxy, so the isConnected check below skips the connect.
			if(useSSL) {
				socket = createSSLSocket();
			}
			else if(proxy != null) {
				socket = new Socket(proxy);
			}
			else {
				socket = new Socket();
			}

			if(bindpoint != null) {
				// Address reuse lets a fixed local port be bound again soon after an earlier
				// connection on it closed.
				socket.setReuseAddress(true);
				log.info("Binding to "+bindpoint);
				socket.bind(bindpoint);
			}

			try {
				if(!socket.isConnected()) {
					// A timeout of 0 means wait without limit, which happens when no positive
					// connect timeout is set.
					socket.connect(new InetSocketAddress(addr, port), (int) manager.getTimeout());
				}
			}
			catch(SocketTimeoutException e) {
				// Only timeouts lengthen the next attempt; for example, 1000 ms grows to 1500,
				// 2250, 3375, then 5000, with 5062 capped.
				manager.growTimeout();
				throw e;
			}
		}
		catch(Exception e) {
			// Clears the field before closing so isConnected reports false; a close error is added
			// as suppressed so the original cause still propagates.
			Socket s = socket;
			socket = null;
			if(s != null) {
				try {
					s.close();
				}
				catch(IOException ce) {
					e.addSuppressed(ce);
				}
			}
			throw e;
		}
	}

	private Socket createSSLSocket() throws Exception {
		// A trust manager object takes priority over a trust store path; an object of any other
		// type is logged and ignored, which leaves the platform's default trust.
		Object trustManager = SocketAdapterPI._TCP_TLS_TRUSTMANAGER.get(info);
		TrustManager[] trustManagers = null;

		if(trustManager != null) {
			if(trustManager instanceof TrustManager) {
				trustManagers = new TrustManager[] { (TrustManager) trustManager };
			}
			else {
				log.warn("Invalid trust manager provided: "+trustManager);
			}
		}
		else {
			String trustStorePath = SocketAdapterPI.TCP_TLS_TRUST_STORE.getString(info);

			if(trustStorePath != null) {
				KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
				try(InputStream is = Files.open(trustStorePath)) {
					String trustStorePassword = SocketAdapterPI.TCP_TLS_TRUST_STORE_PASSWORD.getString(info);
					// With a null password the store loads without an integrity check.
					trustStore.load(is, trustStorePassword!=null ? trustStorePassword.toCharArray() : null);
				}

				TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				tmf.init(trustStore);
				trustManagers = tmf.getTrustManagers();
			}
		}

		try {
			KeyManager[] keyManagers = null;

			if(SocketAdapterPI.TCP_TLS_KEY_STORE_PATH.get(info)!=null) {
				String keyStorePath = (String) SocketAdapterPI.TCP_TLS_KEY_STORE_PATH.get(info);
				String keyStorePassphrase = (String) SocketAdapterPI.TCP_TLS_KEY_STORE_PASSPHRASE.get(info);
				// An empty passphrase is treated as none.
				char[] passphrase = keyStorePassphrase==null || keyStorePassphrase.isEmpty() ? null : keyStorePassphrase.toCharArray();
				KeyStore keyStore = KeyStore.getInstance((String) SocketAdapterPI.TCP_TLS_KEY_STORE_TYPE.get(info));
				try(InputStream ks = new FileInputStream(keyStorePath)) {
					keyStore.load(ks, passphrase);
				}
				KeyManagerFactory kmf = KeyManagerFactory.getInstance((String) SocketAdapterPI.TCP_TLS_ALGORITHM.get(info));
				kmf.init(keyStore, passphrase);
				keyManagers = kmf.getKeyManagers();
			}

			SSLContext sc = SSLContext.getInstance((String) SocketAdapterPI.TCP_TLS_PROTOCOL.get(info));
			sc.init(keyManagers, trustManagers, null);

			if(proxy != null) {
				// Through a proxy, the tunnel to host and port is connected first and TLS is
				// layered over it with autoClose, so closing the TLS socket also closes the
				// tunnel; on failure the tunnel is closed here.
				Socket socket = new Socket(proxy);
				try {
					socket.connect(new InetSocketAddress(host, port), (int) timeoutMgr.getTimeout());
					return withEndpointIdentification(sc.getSocketFactory().createSocket(socket, host, port, true), trustManager == null);
				}
				catch(IOException | RuntimeException e) {
					socket.close();
					throw e;
				}
			}
			return withEndpointIdentification(sc.getSocketFactory().createSocket(), trustManager == null);
		}
		catch(NoSuchAlgorithmException | KeyManagementException nsae) {
			// Algorithm errors are wrapped in a plain Exception, which connect turns into an
			// IOException.
			throw new Exception(nsae);
		}
	}

	/**
	 * Setting the HTTPS identification algorithm makes the handshake check the server certificate
	 * against the host name; sockets that are not TLS pass through unchanged. Callers enable it
	 * only when no trust manager object was supplied.
	 */
	private static Socket withEndpointIdentification(Socket s, boolean enable) {
		if(enable && s instanceof SSLSocket) {
			SSLSocket sslSocket = (SSLSocket) s;
			SSLParameters params = sslSocket.getSSLParameters();
			params.setEndpointIdentificationAlgorithm("HTTPS");
			sslSocket.setSSLParameters(params);
		}
		return s;
	}

	@Override
	public InputStream getInputStream() throws IOException {
		// Needs a successful connect first; before that the socket is null.
		return socket.getInputStream();
	}

	@Override
	public OutputStream getOutputStream() throws IOException {
		return socket.getOutputStream();
	}

	@Override
	public boolean isConnected() {
		return socket!=null && socket.isConnected();
	}

	@Override
	public void close() throws IOException {
		// Reads the volatile field once, so the null check and the close act on the same socket.
		Socket s = socket;
		if(s != null) {
			if(log.isDebugEnabled()) {
				log.debug("Closing socket: "+socket);
			}
			s.close();
			socket=null;
		}
	}

	@Override
	public String toString() {
		// addr stays null until connect resolves a host given by name or through Properties.
		return "Socket["+addr+":"+port+"]";
	}

	/**
	 * @param con notified of the connection progress and of errors during connection.
	 */
	public void setConnectable(Connectable2 con) {
		// Replaces the listener for later connect calls.
		logger = new ConnectionLogger(con);
	}

	/**
	 * Keeps the connect timeout across attempts; an initial value of 0 or less means no timeout.
	 */
	private static class TimeoutMgr {
		private final double factor;
		private final double maxFactor;
		private long maxTimeout;
		private long initial;
		private long current;

		/**
		 * @param factor defines the factor by which we multiply the timeout value
		 * after each timed out connection attempt.
		 * @param maxFactor defines the maximum timeout as a multiple of the initial
		 * timeout value.
		 */
		public TimeoutMgr(double factor, double maxFactor) {
			this.factor = factor;
			this.maxFactor = maxFactor;
		}

		public void reset(long timeout) {
			// An unchanged configured value keeps the grown timeout, so retries with the same
			// settings keep their longer wait.
			if(timeout != initial) {
				initial = timeout;
				current = timeout;
				maxTimeout = (long) (timeout * maxFactor);
			}
		}

		public long getTimeout() {
			// A non-positive initial value gives 0, which Socket.connect treats as no limit.
			return initial>0 ? current : 0;
		}

		public void growTimeout() {
			// The compound multiply on a long truncates; for example, 3375 * 1.5 gives 5062.
			if(initial>0 && current<maxTimeout) {
				current *= factor;
				if(current > maxTimeout) {
					// bound current by maximum allowed value
					current = maxTimeout;
				}
			}
		}
	}

	/**
	 * Stores the object in the properties; createSSLSocket then uses it in place of a trust store
	 * and skips host name verification.
	 */
	public static void setTrustManager(Properties info, TrustManager manager) {
		SocketAdapterPI._TCP_TLS_TRUSTMANAGER.set(info, manager);
	}

	public static void setTrustManager(HasProperties info, TrustManager manager) {
		setTrustManager(info.getProperties(), manager);
	}
}
