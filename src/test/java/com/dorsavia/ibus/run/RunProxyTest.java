/*
 * Starts a bus server that allows proxies and publishes by multicast, then runs the proxy main in
 * a separate JVM pointed at that server. It checks that a client connected directly and a client
 * connected through the proxy can send requests to each other in both directions and receive each
 * other's publications. The proxied client is retried until the proxy process accepts connections.
 * The finally block tears down the clients first, then the proxy process, then the server.
 */
package com.dorsavia.ibus.run;

import com.dorsavia.ibus.DataHandler;
import com.dorsavia.ibus.IBusClient;
import com.dorsavia.ibus.IBusFactory;
import com.dorsavia.ibus.SrvPI;
import com.dorsavia.ibus.srv.IBusServer;
import com.dorsavia.util.appctx.DefaultAppContext;
import org.junit.Test;

import java.io.File;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;

public class RunProxyTest {

	/**
	 * Binds port 0 so the OS picks a free port, then closes the socket and returns the port
	 * number; another process could take the port before the server binds it.
	 */
	static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/**
	 * Same as freePort, for a UDP port, which is used here as the server's multicast port.
	 */
	static int freeUdpPort() throws Exception {
		try (DatagramSocket s = new DatagramSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** Proxied clients are not unicast clients of the remote server: it must publish through multicast. Topic ids differ between the proxy and the remote server. */
	@Test
	public void clientTalksThroughProxy() throws Exception {
		DefaultAppContext ctx = new DefaultAppContext();
		int port = freePort(), proxyPort = freePort();
		IBusServer srv = IBusFactory.createServer(ctx, SrvPI.LISTEN_PORT, port, SrvPI.LISTEN_ADDRESS, "127.0.0.1", SrvPI._PROXY_ALLOW, true,
				SrvPI.MULTICAST_ADDRESS, "random", SrvPI.MULTICAST_PORT, freeUdpPort());
		// Launches RunProxy with the same Java runtime and classpath as the test, connecting to
		// the server on port and listening on proxyPort; its merged output is discarded, so
		// nothing needs to read it.
		Process proxy = new ProcessBuilder(List.of(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
				"-cp", System.getProperty("java.class.path"), "-Dhost=127.0.0.1", "-Dport=" + port,
				"-Dlisten.port=" + proxyPort, "-Dlisten.address=127.0.0.1", RunProxy.class.getName()))
				.redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectErrorStream(true).start();
		IBusClient direct = IBusFactory.createClient(ctx, "127.0.0.1", port), viaProxy = null;
		try {
			direct.connect();
			direct.setListener(new DataHandler() {
				@Override
				public void onRequest(int req, int peer, byte[] data, int off, int len, boolean copy) throws Exception {
					direct.reply(req, peer, ("re:" + new String(data, off, len)).getBytes());
				}
			});
			BlockingQueue<String> down = new LinkedBlockingQueue<>(), up = new LinkedBlockingQueue<>();
			// Up to 100 attempts 200 ms apart, about 20 s in all, while the proxy JVM starts
			// listening; each attempt builds a new client because the subscription has to be made
			// before connect.
			for (int i = 0; i < 100 && viaProxy == null; i++) {
				IBusClient c = IBusFactory.createClient(ctx, "127.0.0.1", proxyPort);
				// subscribed offline: sent at login in one batch after the client's own __rpc_interface
				c.subscribe("down", (t, d, o, l, copy) -> down.add(new String(d, o, l)));
				try {
					c.connect();
					viaProxy = c;
				} catch (Exception e) {
					Thread.sleep(200);
				}
			}
			assertNotNull("proxy never listened", viaProxy);
			// Request from the proxied client to the direct one, answered by the handler set at
			// 50, which prefixes "re:".
			assertEquals("re:ping", new String(viaProxy.sendRequest(direct.getId(), "ping".getBytes())));
			IBusClient back = viaProxy;
			back.setListener(new DataHandler() {
				@Override
				public void onRequest(int req, int peer, byte[] data, int off, int len, boolean copy) throws Exception {
					back.reply(req, peer, ("back:" + new String(data, off, len)).getBytes());
				}
			});
			// The reverse direction: the direct client calls the proxied one, whose handler
			// prefixes "back:".
			assertEquals("back:pong", new String(direct.sendRequest(viaProxy.getId(), "pong".getBytes())));
			direct.subscribe("t.up", (t, d, o, l, c) -> up.add(new String(d, o, l)));
			String got = null;
			// Both sides publish again on each pass because the subscriptions may not yet be
			// active on the far side; the loop ends once "down" arrives or after 50 polls of 100
			// ms, and "t.up" then gets up to 5 s.
			for (int i = 0; i < 50 && got == null; i++) {
				direct.publish("down", "d".getBytes());
				viaProxy.publish("t.up", "u".getBytes());
				got = down.poll(100, TimeUnit.MILLISECONDS);
			}
			assertEquals("d", got);
			assertEquals("u", up.poll(5, TimeUnit.SECONDS));
		} finally {
			if (viaProxy != null) viaProxy.disconnect();
			direct.disconnect();
			// Waits for the proxy process to exit before the server it connects to is disposed.
			proxy.destroyForcibly().waitFor();
			srv.dispose();
		}
	}
}
