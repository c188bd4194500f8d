/*
 * Starts an IBusServer on loopback and connects clients through IBusFactory. It checks publish and
 * subscribe by name, by id and in a namespace, and request/reply in sync and async form with
 * remote errors and timeouts. It also checks RPC through proxies and through repository lookup,
 * P2P sockets, and file transfer with access control. Further checks cover login, the client count
 * limit, fragmented messages, and recovery through Reconnecter after a server restart. tearDown
 * disconnects every client in clients and then disposes the current server.
 */
package com.dorsavia.ibus;

import com.dorsavia.ibus.ftp.FileClient;
import com.dorsavia.ibus.ftp.FileServer;
import com.dorsavia.ibus.srv.IBusServer;
import com.dorsavia.ibus.srv.Server;
import com.dorsavia.net.ConnectionException;
import com.dorsavia.net.Reconnecter;
import com.dorsavia.util.appctx.DefaultAppContext;
import org.junit.After;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;

public class IBusServerClientTest {
	/**
	 * Clients are recorded here so tearDown can disconnect them, including those not made through
	 * client().
	 */
	private final List<IBusClient> clients = new ArrayList<>();
	private IBusServer srv;
	private final DefaultAppContext ctx = new DefaultAppContext();

	public interface Greeter {
		String greet(String name);
	}

	public static class GreeterImpl implements Greeter {
		public String greet(String name) {
			if (name.isEmpty()) throw new IllegalArgumentException("empty name");
			return "hi " + name;
		}
	}

	public interface Adder {
		int add(int x, int y);
	}

	public interface Summer {
		int sum(int x);
		int sum(int x, int y);
		int sum(int x, int y, int z);
	}

	/**
	 * Binds port 0 to learn a free port, then closes the socket so the server can bind that port.
	 */
	static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/**
	 * Puts the listen port and loopback address in front of the extra arguments. When the extras
	 * start with LISTEN_PORT and a value, that port is reused, which lets a restarted server come
	 * back on the same port.
	 */
	private int startServer(Object... extra) throws Exception {
		int port = extra.length > 1 && extra[0] == SrvPI.LISTEN_PORT ? (Integer) extra[1] : freePort();
		Object[] args = new Object[extra.length + 4];
		System.arraycopy(new Object[] { SrvPI.LISTEN_PORT, port, SrvPI.LISTEN_ADDRESS, "127.0.0.1" }, 0, args, 0, 4);
		System.arraycopy(extra, 0, args, 4, extra.length);
		srv = IBusFactory.createServer(ctx, args);
		return port;
	}

	/**
	 * The client is connected right away and recorded for tearDown.
	 */
	private IBusClient client(int port) throws Exception {
		IBusClient c = IBusFactory.createClient(ctx, "127.0.0.1", port);
		clients.add(c);
		c.connect();
		return c;
	}

	@After
	public void tearDown() throws Exception {
		for (IBusClient c : clients) c.disconnect();
		if (srv != null) srv.dispose();
	}

	@Test
	public void messagingRpcStreamsAndFiles() throws Exception {
		int port = startServer();
		IBusClient a = client(port), b = client(port);
		BlockingQueue<String> got = new ArrayBlockingQueue<>(10);
		// Listeners get a slice of data plus a more flag. Here each publish fits in one piece.
		a.subscribe("news.sport", (topic, data, off, len, more) -> got.add("t:" + new String(data, off, len)));
		a.getNameSpace("ns1").subscribe("x", (topic, data, off, len, more) -> got.add("ns:" + new String(data, off, len)));
		// The extra listener is told the topic id once the subscription is registered.
		a.subscribe("news.weather", (topic, data, off, len, more) -> { }, (id, topic) -> got.add("id:" + topic + "=" + id));
		File file = File.createTempFile("ibus", ".txt");
		file.deleteOnExit();
		Files.write(file.toPath(), "file content".getBytes());
		FileServer files = new FileServer(a);
		// Paths that start with "/" go to the FileServer, and "fail" gets a thrown error in reply.
		// Anything else comes back uppercased.
		a.setListener(new DataHandler() {
			@Override
			public void onRequest(int req, int peer, byte[] data, int off, int len, boolean copy) throws Exception {
				String s = new String(data, off, len);
				if (s.startsWith("/")) files.onRequest(req, peer, data, off, len, copy);
				else if (s.equals("fail")) a.replyThrowable(req, peer, new IllegalStateException("bad input"));
				else a.reply(req, peer, s.toUpperCase().getBytes());
			}
		});
		// Each accepted P2P socket gets a thread that echoes bytes until read returns end of
		// stream.
		a.setSocketAcceptor(sock -> new Thread(() -> {
			try (InputStream in = sock.getInputStream(); OutputStream out = sock.getOutputStream()) {
				byte[] buf = new byte[100];
				for (int n; (n = in.read(buf)) > 0;) out.write(buf, 0, n);
			} catch (Exception e) {
				got.add("err:" + e);
			}
		}).start());
		a.registerRPC(new GreeterImpl(), Greeter.class);
		a.exportRemote((Adder) (x, y) -> x + y, Adder.class, "adders");
		// Both clients sync before publishing, so the subscriptions and registrations are in place
		// first.
		a.sync(1000);
		b.sync(1000);
		// a topic listener given apart from the publish listener learns the topic id
		assertEquals("id:news.weather=" + a.getTopicId("news.weather", false), got.poll(5, TimeUnit.SECONDS));

		// publish by name, by id, in a namespace
		b.publish("news.sport", "goal".getBytes());
		assertEquals("t:goal", got.poll(5, TimeUnit.SECONDS));
		// Publishing by topic id reaches the same subscriber as publishing by name.
		b.publish(b.getTopicId("news.sport", true), "save".getBytes());
		assertEquals("t:save", got.poll(5, TimeUnit.SECONDS));
		byte[] x = "ns-data".getBytes();
		b.getNameSpace("ns1").publish("x", x, 0, x.length);
		assertEquals("ns:ns-data", got.poll(5, TimeUnit.SECONDS));

		// requests: sync, async, remote error
		assertEquals("HELLO", new String(b.sendRequest(a.getId(), "hello".getBytes())));
		try {
			b.sendRequest(a.getId(), "fail".getBytes());
			fail();
		} catch (RemoteException e) {
			// The exception from a's handler reaches b as a RemoteException that carries its
			// message.
			assertTrue(e.toString(), e.toString().contains("bad input"));
		}
		b.sendAsyncRequest(a.getId(), "async".getBytes(), new RequestListener() {
			public void onResponse(byte[] d, int off, int len, boolean more) { got.add("r:" + new String(d, off, len)); }
			public void onTimeout() { got.add("timeout"); }
			public void onInterrupt() { got.add("interrupt"); }
			public void onError(Exception e) { got.add("error:" + e); }
		});
		assertEquals("r:ASYNC", got.poll(5, TimeUnit.SECONDS));

		// RPC
		Greeter g = b.createProxy(a.getId(), Greeter.class);
		// The proxy call runs GreeterImpl on a. A remote exception may arrive as the exception
		// itself or as its cause.
		assertEquals("hi bob", g.greet("bob"));
		try {
			g.greet("");
			fail();
		} catch (Exception e) {
			assertTrue(e.toString(), String.valueOf(e).contains("empty name") || String.valueOf(e.getCause()).contains("empty name"));
		}

		// RPC v2: found through the server
		// a's export reaches b's repository asynchronously
		java.util.Collection<Adder> adders = b.findAll(Adder.class);
		// Polls every 20 ms for up to 10 seconds.
		for (long end = System.currentTimeMillis() + 10_000; adders.isEmpty() && System.currentTimeMillis() < end; Thread.sleep(20))
			adders = b.findAll(Adder.class);
		assertEquals(1, adders.size());
		assertEquals(5, adders.iterator().next().add(2, 3));
		// findRemote looks the export up by the name given to exportRemote.
		assertEquals(7, b.findRemote(Adder.class, "adders").add(3, 4));

		// P2P stream echoed back
		P2PSocket s = b.createSocket(a.getId());
		OutputStream out = s.getOutputStream();
		out.write("stream-".getBytes());
		out.write("data".getBytes());
		// Closing the output ends the echo thread's input. The thread then closes its streams,
		// which ends b's input after the echoed bytes.
		out.close();
		ByteArrayOutputStream echo = new ByteArrayOutputStream();
		InputStream in = s.getInputStream();
		for (int c; (c = in.read()) >= 0;) echo.write(c);
		assertEquals("stream-data", echo.toString());

		// file transfer: refused until an access controller is set
		try {
			// FileServer refuses requests until an access controller is set. A controller that
			// never throws lets every request through.
			new FileClient(a.getId(), b).get(file.getPath());
			fail();
		} catch (RemoteException e) {
			assertTrue(e.toString(), e.toString().contains("Access denied"));
		}
		files.setAccessController((who, path) -> { });
		assertEquals("file content", new String(new FileClient(a.getId(), b).get(file.getPath())));
		try {
			new FileClient(a.getId(), b).get("/no/such/file");
			fail();
		} catch (RemoteException e) {
			assertTrue(e.toString(), e.toString().contains("no/such/file"));
		}
		// Nothing unexpected was queued, such as an error from the echo thread or a duplicate
		// delivery.
		assertNull(got.poll());
	}

	@Test
	public void rpcCallsTheOverloadThatFitsTheArguments() throws Exception {
		int port = startServer();
		IBusClient a = client(port), b = client(port);
		a.registerRPC(new Summer() {
			public int sum(int x) { return x; }
			public int sum(int x, int y) { return x + y; }
			public int sum(int x, int y, int z) { return x + y + z; }
		}, Summer.class);
		Summer s = b.createProxy(a.getId(), Summer.class);
		// Each call carries a different number of arguments and must reach the overload that takes
		// that many.
		assertEquals(1, s.sum(1));
		assertEquals(3, s.sum(1, 2));
		assertEquals(6, s.sum(1, 2, 3));
	}

	@Test
	public void encryptedLoginNioHeartbeatAndReconnect() throws Exception {
		// Enables keys and NIO for client connections, with a 200 ms heartbeat period.
		int port = startServer(SrvPI.KEY_ENABLE, true, SrvPI.CLIENT_TCP_USE_NIO, true, SrvPI.HEARTBEAT_PERIOD, "200ms");
		BlockingQueue<Object> seen = new ArrayBlockingQueue<>(10);
		((Server) srv).setLoginChecker((ref, data) -> {
			// Records every password it is offered and rejects wrong ones with SecurityException,
			// which the client sees as a ConnectionException on connect.
			seen.add(data.get("password"));
			if (!"secret".equals(data.get("password"))) throw new SecurityException("wrong password");
			return null;
		});
		IBusClient a = IBusFactory.createClient(ctx, "127.0.0.1", port);
		clients.add(a);
		a.addLoginData("password", "secret");
		Reconnecter reco = new Reconnecter(a, 200, true);
		try {
			// The test expects a to be connected as soon as the Reconnecter has been created.
			assertTrue(a.isConnected());
			assertEquals("secret", seen.poll(5, TimeUnit.SECONDS));
			a.setListener(new DataHandler() {
				@Override
				public void onRequest(int req, int peer, byte[] data, int off, int len, boolean copy) throws Exception {
					a.reply(req, peer, data, off, len, true, false);
				}
			});
			IBusClient bad = IBusFactory.createClient(ctx, "127.0.0.1", port);
			bad.addLoginData("password", "guess");
			try {
				bad.connect();
				fail();
			} catch (ConnectionException e) {
				assertFalse(bad.isConnected());
			}
			assertEquals("guess", seen.poll(5, TimeUnit.SECONDS));
			IBusClient b = IBusFactory.createClient(ctx, "127.0.0.1", port);
			clients.add(b);
			b.addLoginData("password", "secret");
			b.connect();
			assertEquals("ping", new String(b.sendRequest(a.getId(), "ping".getBytes())));
			// heartbeats keep an idle link open
			Thread.sleep(1000);
			assertTrue(a.isConnected());

			// server restart: the reconnecter brings the client back
			srv.dispose();
			// Waits up to 5 seconds for a to notice the server is gone, then starts a new server
			// on the same port and waits up to 10 seconds for the reconnect.
			for (int i = 0; i < 50 && a.isConnected(); i++) Thread.sleep(100);
			assertFalse(a.isConnected());
			startServer(SrvPI.LISTEN_PORT, port);
			for (int i = 0; i < 100 && !a.isConnected(); i++) Thread.sleep(100);
			assertTrue(a.isConnected());
		} finally {
			reco.dispose();
		}
	}

	@Test
	public void clientLimitBigMessagesTimeoutsAndResubscribe() throws Exception {
		// The server accepts at most 2 TCP clients, and a and c fill both places.
		int port = startServer(SrvPI.CLIENT_TCP_USE_NIO, true, SrvPI.CLIENT_TCP_MAX_COUNT, 2);
		IBusClient a = client(port), c = client(port);
		// b: sync writes, 300 ms default request timeout
		IBusClient b = IBusFactory.createClient(ctx, CltPI.HOST, "127.0.0.1", CltPI.PORT, port, CltPI.BUFFER_SIZE, "64kB",
				CltPI.TCP_ASYNC_WRITE, false, CltPI.TIMEOUT, "300ms");
		clients.add(b);
		try {
			b.connect();
			fail();
		} catch (Exception e) {
			assertTrue(e.toString(), e.toString().contains("Max number of TCP clients reached"));
		}
		// b retries every 100 ms and gives up after more than 50 failures.
		c.disconnect(); // frees its place
		for (int i = 0; !b.isConnected(); i++) {
			Thread.sleep(100);
			try {
				b.connect();
			} catch (Exception e) {
				if (i > 50) throw e;
			}
		}
		BlockingQueue<String> got = new ArrayBlockingQueue<>(10);
		ByteArrayOutputStream acc = new ByteArrayOutputStream();
		a.subscribe("gone", (t, d, off, len, more) -> got.add("gone")); // first, so "big" gets another id after the restart
		a.subscribe("big", (t, d, off, len, more) -> {
			acc.write(d, off, len);
			if (!more) {
				got.add("big:" + java.util.Arrays.hashCode(acc.toByteArray()));
				acc.reset();
			}
		});
		a.setListener(new DataHandler() {
			@Override
			public void onRequest(int req, int peer, byte[] data, int off, int len, boolean copy) throws Exception {
				if (len != 5) a.reply(req, peer, data, off, len, true, false); // 5 bytes: never answered
			}
		});
		a.sync(1000);
		long t0 = System.currentTimeMillis();
		try {
			// "quiet" is 5 bytes, so a never answers. The call must fail only after b's 300 ms
			// default timeout.
			b.sendRequest(a.getId(), "quiet".getBytes());
			fail();
		} catch (com.dorsavia.TimeoutException e) {
			assertTrue(System.currentTimeMillis() - t0 >= 300);
		}
		// The async form with an explicit 300 ms timeout must report onTimeout instead of a
		// response.
		b.sendAsyncRequest(a.getId(), "quiet".getBytes(), 0, 5, 300, new AbstractRequestListener() {
			public void onResponse(byte[] d, int off, int len, boolean more) { got.add("resp"); }
			public void onTimeout() { got.add("timeout"); }
			public void onError(Exception e) { got.add("error:" + e); }
		});
		assertEquals("timeout", got.poll(5, TimeUnit.SECONDS));
		b.sync(1000); // the timed-out request no longer counts as pending

		// After the unsubscribe, publishing "gone" must deliver nothing, which the 200 ms poll
		// below confirms.
		a.unsubscribe("gone");
		a.sync(1000);
		b.publish("gone", "x".getBytes());
		// The "big" listener gathers fragments until more is false and then records a hash of the
		// whole payload.
		b.publish("big", new byte[3]);
		assertEquals("big:" + java.util.Arrays.hashCode(new byte[3]), got.poll(5, TimeUnit.SECONDS));
		assertNull(got.poll(200, TimeUnit.MILLISECONDS));

		// after a server restart the subscription is restored and topic ids are asked anew
		Reconnecter ra = new Reconnecter(a, 100, true), rb = new Reconnecter(b, 100, true);
		try {
			srv.dispose();
			for (int i = 0; i < 50 && (a.isConnected() || b.isConnected()); i++) Thread.sleep(100);
			startServer(SrvPI.LISTEN_PORT, port);
			for (int i = 0; i < 100 && !(a.isConnected() && b.isConnected()); i++) Thread.sleep(100);
			a.sync(1000);
			// After the restart, b asks for the topic id again and the message still reaches a's
			// restored subscription.
			b.publish(b.getTopicId("big", true), new byte[4]);
			assertEquals("big:" + java.util.Arrays.hashCode(new byte[4]), got.poll(5, TimeUnit.SECONDS));
		} finally {
			ra.dispose();
			rb.dispose();
		}
	}
}
