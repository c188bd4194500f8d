/*
 * Registers line-based services on one PortMultiplexer bound to an ephemeral loopback port, and
 * reaches each by name through TCPConnector. The tests cover duplicate and unknown names, a plain
 * socket landing on the service flagged true in legacy mode, and a legacy connection whose service
 * answers only after a delay.
 */
package com.dorsavia.netutils.tcp.mplex;

import com.dorsavia.io.HasIOStream;
import com.dorsavia.util.appctx.DefaultAppContext;
import org.junit.Test;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.Socket;

import static org.junit.Assert.*;

public class PortMultiplexerTest {

	/**
	 * Sends one line, reads one reply line and closes the stream whatever happens.
	 */
	static String exchange(HasIOStream s, String line) throws IOException {
		try {
			// Autoflush makes println send the line at once.
			PrintStream out = new PrintStream(s.getOutputStream(), true);
			out.println(line);
			return new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
		} finally {
			s.close();
		}
	}

	/** Answers one line with prefix + line. */
	static void answer(Socket s, java.io.InputStream in, OutputStream out, String prefix) throws Exception {
		// Reads one line, writes prefix + line + newline, flushes and closes the socket.
		String l = new BufferedReader(new InputStreamReader(in)).readLine();
		out.write((prefix + l + "\n").getBytes());
		out.flush();
		s.close();
	}

	@Test
	public void servicesShareOnePort() throws Exception {
		DefaultAppContext ctx = new DefaultAppContext();
		// Port 0 gives an ephemeral port, read with getLocalPort after the thread starts.
		PortMultiplexer pm = new PortMultiplexer(ctx, "pm", InetAddress.getByName("127.0.0.1"), 0);
		try {
			// Only "echo" is flagged true, and it is the service a plain socket reaches in legacy
			// mode below.
			pm.addService("echo", true, (s, in, out) -> answer(s, in, out, "echo:"));
			pm.addService("upper", false, (s, in, out) -> answer(s, in, out, "UPPER:"));
			try {
				// A second service with a taken name must be rejected with a message naming it.
				pm.addService("upper", false, (s, in, out) -> {});
				fail();
			} catch (IllegalArgumentException e) {
				assertTrue(e.getMessage().contains("upper"));
			}
			pm.startThread();
			int port = pm.getLocalPort();
			assertEquals("UPPER:a", exchange(new TCPConnector(ctx, "upper", false).connect("127.0.0.1", port), "a"));
			assertEquals("echo:b", exchange(new TCPConnector(ctx, "echo", false).connect("127.0.0.1", port), "b"));
			try {
				// An unknown service name fails the connect with an IOException naming it.
				new TCPConnector(ctx, "missing", false).connect("127.0.0.1", port);
				fail();
			} catch (IOException e) {
				assertTrue(e.getMessage(), e.getMessage().contains("Service not found in server: missing"));
			}
			// a client that knows nothing of the multiplexer reaches the default service in legacy mode
			pm.setLegacyMode(true);
			// Connects without any multiplexer handshake and sends a bare line.
			try (Socket plain = new Socket("127.0.0.1", port)) {
				plain.getOutputStream().write("plain\n".getBytes());
				assertEquals("echo:plain", new BufferedReader(new InputStreamReader(plain.getInputStream())).readLine());
			}
			assertEquals("UPPER:c", exchange(new TCPConnector(ctx, "upper", true).connect("127.0.0.1", port), "c"));
		} finally {
			pm.dispose();
		}
	}

	/** After a legacy handshake, a service slower than the handshake timeout is still read. */
	@Test
	public void legacyConnectionWaitsForSlowService() throws Exception {
		DefaultAppContext ctx = new DefaultAppContext();
		PortMultiplexer pm = new PortMultiplexer(ctx, "pm", InetAddress.getByName("127.0.0.1"), 0);
		try {
			// Sleeps 1000 ms before answering, longer than the handshake wait this test checks.
			pm.addService("slow", false, (s, in, out) -> {
				Thread.sleep(1000);
				answer(s, in, out, "slow:");
			});
			pm.setLegacyMode(true);
			pm.startThread();
			assertEquals("slow:d", exchange(new TCPConnector(ctx, "slow", true).connect("127.0.0.1", pm.getLocalPort()), "d"));
		} finally {
			pm.dispose();
		}
	}
}
