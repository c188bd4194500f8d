/*
 * Connects a ClientLink through TLS to a MockTCPServer that echoes, with FailoverMgr2 moving from
 * a dead main port to the backup port and a Reconnecter reconnecting. A heartbeat handler then
 * runs; once the echo side mutes, the link must drop and the failover settings must return to the
 * main port. Resources go into toClose and are closed in reverse order of creation.
 */
package com.dorsavia.netutils.tcp;

import com.dorsavia.io.HasIOStream;
import com.dorsavia.net.FailoverMgr2;
import com.dorsavia.net.Reconnecter;
import com.dorsavia.net.SocketAdapterPI;
import com.dorsavia.netutils.ioread.InputReader;
import com.dorsavia.netutils.ioread.mock.MockTCPServer;
import com.dorsavia.util.PropertyInfo;
import org.junit.After;
import org.junit.Test;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;

/** A TCP link: TLS through SocketAdapter, failover to the backup port, reconnection, heartbeats that drop a silent peer. */
public class TCPLinkTest {
	/**
	 * Closed last-in first-out in tearDown, so dependents go before what they depend on.
	 */
	private final List<AutoCloseable> toClose = new ArrayList<>();

	/** Echoes what it receives, unless muted. */
	static class EchoLink extends TCPLink {
		/**
		 * Volatile because the test thread sets it while the link's reader thread reads it.
		 */
		volatile boolean mute;

		EchoLink(HasIOStream s) {
			super(s, new Properties());
		}

		/**
		 * Every byte is consumed; when not muted, each chunk is sent back as is.
		 */
		public int onData(InputReader r, byte[] buf, int off, int len) {
			try {
				if (!mute) send(buf, off, len);
			} catch (Exception e) {
				// A failed echo shuts this link down rather than throwing into the reader.
				shutdown(e);
			}
			return len;
		}
	}

	static class ClientLink extends TCPLink {
		final LinkedBlockingQueue<String> got = new LinkedBlockingQueue<>();

		ClientLink(Properties info) {
			super(info);
		}

		/**
		 * One string per read. Heartbeat bytes can arrive merged, which is why the check below
		 * matches "h+".
		 */
		public int onData(InputReader r, byte[] buf, int off, int len) {
			got.add(new String(buf, off, len));
			return len;
		}
	}

	@After
	public void tearDown() throws Exception {
		for (int i = toClose.size() - 1; i >= 0; i--) toClose.get(i).close();
	}

	static File keyStore(String pw) throws Exception {
		File ks = File.createTempFile("tls", ".p12");
		// Only the unique name is kept; keytool creates the file.
		ks.delete();
		ks.deleteOnExit();
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA", "-alias", "srv",
				"-dname", "CN=localhost", "-ext", "san=ip:127.0.0.1", "-validity", "2", "-storetype", "PKCS12",
				"-keystore", ks.getPath(), "-storepass", pw, "-keypass", pw).inheritIO().start();
		assertEquals(0, p.waitFor());
		return ks;
	}

	@Test
	public void tlsLinkFailsOverAndHeartbeats() throws Exception {
		String pw = "changeit";
		File ks = keyStore(pw);
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(ks)) {
			store.load(in, pw.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(store, pw.toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		// A TLS server socket on loopback, on an ephemeral port with a backlog of 10.
		ServerSocket tls = ssl.getServerSocketFactory().createServerSocket(0, 10, InetAddress.getByName("127.0.0.1"));
		MockTCPServer<EchoLink> srv = new MockTCPServer<EchoLink>("echo", tls) {
			@Override
			protected EchoLink createMock(HasIOStream s) {
				return new EchoLink(s);
			}
		};
		toClose.add(srv::dispose);
		// A released ephemeral port with nothing listening, used as the main port so the first
		// connect fails.
		int dead;
		try (ServerSocket s = new ServerSocket(0)) {
			dead = s.getLocalPort();
		}

		Properties info = new Properties();
		info.put("host", "127.0.0.1");
		info.put("port", String.valueOf(dead));
		// FailoverMgr2 switches to backup.port after the main port fails, rewriting "port" in
		// info, as checked below.
		info.put("backup.port", String.valueOf(tls.getLocalPort()));
		info.put(SocketAdapterPI.TCP_TLS_ENABLE.getName(), "true");
		info.put(SocketAdapterPI.TCP_TLS_PROTOCOL.getName(), "TLS");
		info.put(SocketAdapterPI.TCP_TLS_TRUST_STORE.getName(), ks.getPath());
		info.put(SocketAdapterPI.TCP_TLS_TRUST_STORE_PASSWORD.getName(), pw);
		ClientLink link = new ClientLink(info);
		toClose.add(link::dispose);
		FailoverMgr2 failover = new FailoverMgr2(link, info);
		toClose.add(failover::dispose);
		Reconnecter reco = new Reconnecter(link, 100, true);
		toClose.add(reco::dispose);
		// Waits up to 100 × 50 ms = 5 s to connect.
		for (int i = 0; i < 100 && !link.isConnected(); i++) Thread.sleep(50);
		assertTrue(link.isConnected());
		assertEquals(String.valueOf(tls.getLocalPort()), info.getProperty("port"));

		// Waits up to 5000 for the server-side link of this client, so it can be muted later.
		EchoLink peer = srv.popClient(5000);
		// one echo first, so that the TLS handshake is not raced by the heartbeats' two-period check
		link.send(new byte[] { 'x' }, 0, 1);
		assertEquals("x", link.got.poll(5, TimeUnit.SECONDS));

		// Heartbeat period of 100ms.
		PropertyInfo period = PropertyInfo.PIB.integer("hb.period").def("100ms");
		TCPHeartBeatHandler<ClientLink> hb = new TCPHeartBeatHandler<ClientLink>(link, period) {
			@Override
			protected void sendHeartbeat0(ClientLink l) {
				try {
					l.send(new byte[] { 'h' }, 0, 1);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		};
		toClose.add(hb::dispose);
		// Roughly six heartbeat periods while the peer still echoes, so the link must stay up and
		// see "h" echoes.
		Thread.sleep(600);
		assertTrue(link.isConnected());
		assertTrue(link.got.stream().anyMatch(s -> s.matches("h+")));

		// the peer falls silent: the heartbeat handler drops the link, the reconnecter brings it back
		reco.stop();
		peer.mute = true;
		// Allows up to 60 × 50 ms = 3 s for the heartbeat handler to drop the silent link.
		for (int i = 0; i < 60 && link.isConnected(); i++) Thread.sleep(50);
		assertFalse(link.isConnected());
		// the loss counts as a failure: back to the main settings
		for (int i = 0; i < 20 && !info.getProperty("port").equals(String.valueOf(dead)); i++) Thread.sleep(50);
		assertEquals(String.valueOf(dead), info.getProperty("port"));
	}
}
