/*
 * Runs FTPConnection against a local pyftpdlib server started as a child process on a free
 * loopback port, with user bob and a temporary root that holds sub/data.txt. The tests cover
 * passive and active downloads, resuming a partial file, the error for a missing file, rejected
 * login, and a server whose command table lacks REST. Each test gets its own server and root
 * through @Before and @After.
 */
package com.dorsavia.netutils.proto.ftp;

import com.dorsavia.net.ConnectionException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Properties;

import static org.junit.Assert.*;

/** Against Debian's python3-pyftpdlib on loopback. */
public class FTPConnectionTest {
	/**
	 * The server process, its port and its root directory, set by startServer and used by each
	 * test.
	 */
	private Process ftpd;
	private int port;
	private File root;

	@Before
	public void startServer() throws Exception {
		root = Files.createTempDirectory("ftp").toFile();
		new File(root, "sub").mkdir();
		Files.write(new File(root, "sub/data.txt").toPath(), "0123456789abcdef".getBytes());
		// Binds port 0 to get a free port from the OS, then releases it so the server can bind it.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		// Output is discarded, so nothing has to drain the child's pipe.
		ftpd = new ProcessBuilder("/usr/bin/python3", "-m", "pyftpdlib", "-i", "127.0.0.1", "-p", String.valueOf(port), "-d", root.getPath(),
				"-u", "bob", "-P", "secret").redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		// Polls up to 100 × 100 ms = 10 s until a connection succeeds; otherwise the test fails.
		for (int i = 0; i < 100; i++) {
			try (Socket s = new Socket("127.0.0.1", port)) {
				return;
			} catch (Exception e) {
				Thread.sleep(100);
			}
		}
		fail("ftp server did not start");
	}

	@After
	public void stopServer() throws Exception {
		ftpd.destroyForcibly().waitFor();
	}

	/**
	 * Builds the connection from host, port, username, password and mode ("passive" or "active"),
	 * then connects.
	 */
	private FTPConnection connect(String mode, String pwd) throws Exception {
		Properties p = new Properties();
		p.put("host", "127.0.0.1");
		p.put("port", String.valueOf(port));
		p.put("username", "bob");
		p.put("password", pwd);
		p.put("mode", mode);
		FTPConnection c = new FTPConnection(p);
		c.connect();
		return c;
	}

	@Test
	public void downloadsInBothModes() throws Exception {
		File local = File.createTempFile("ftp", ".txt");
		// Only the unique name is kept, so the first download starts with no local file.
		local.delete();
		local.deleteOnExit();
		FTPConnection c = connect("passive", "secret");
		try {
			c.cwd("sub");
			c.retr("data.txt", local.getPath());
			assertEquals("0123456789abcdef", new String(Files.readAllBytes(local.toPath())));
			try {
				// A missing remote file must raise FTPException naming it; the target path inside
				// the server root is never written.
				c.retr("missing.txt", new File(root, "x").getPath());
				fail();
			} catch (FTPException e) {
				assertTrue(e.getMessage(), e.getMessage().contains("missing.txt"));
			}
		} finally {
			c.disconnect();
		}
		// active mode resumes a partial download
		Files.write(local.toPath(), "0123".getBytes());
		c = connect("active", "secret");
		try {
			c.retr("sub/data.txt", local.getPath());
			assertEquals("0123456789abcdef", new String(Files.readAllBytes(local.toPath())));
		} finally {
			c.disconnect();
		}
		// A bad password must fail with the 530 reply code, found either in the exception text or
		// in its cause.
		try {
			connect("passive", "wrong");
			fail();
		} catch (ConnectionException e) {
			assertTrue(e.toString(), e.toString().contains("530") || String.valueOf(e.getCause()).contains("530"));
		}
	}

	/** A server without REST: an older, longer local file is replaced by the download. */
	@Test
	public void downloadWithoutRestartReplacesLongerFile() throws Exception {
		// Replaces the standard server with one configured below, on the same port and root.
		stopServer();
		// A script server: argv[1] is the port and argv[2] the home of bob; REST is removed from
		// the handler's command table.
		ftpd = new ProcessBuilder("/usr/bin/python3", "-c", "import sys\n"
				+ "from pyftpdlib.authorizers import DummyAuthorizer\n"
				+ "from pyftpdlib.handlers import FTPHandler\n"
				+ "from pyftpdlib.servers import FTPServer\n"
				+ "FTPHandler.authorizer = DummyAuthorizer()\n"
				+ "FTPHandler.authorizer.add_user('bob', 'secret', sys.argv[2])\n"
				+ "FTPHandler.proto_cmds = {k: v for k, v in FTPHandler.proto_cmds.items() if k != 'REST'}\n"
				+ "FTPServer(('127.0.0.1', int(sys.argv[1])), FTPHandler).serve_forever()\n",
				String.valueOf(port), root.getPath()).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		// Unlike startServer, a timeout here just falls through and the download below fails
		// instead.
		for (int i = 0; i < 100; i++) {
			try (Socket s = new Socket("127.0.0.1", port)) {
				break;
			} catch (Exception e) {
				Thread.sleep(100);
			}
		}
		File local = File.createTempFile("ftp", ".txt");
		local.deleteOnExit();
		// 30 bytes locally against 16 remotely: the exact match below shows the file was
		// truncated, not just overwritten from its start.
		Files.write(local.toPath(), "an older and longer local copy".getBytes());
		FTPConnection c = connect("passive", "secret");
		try {
			c.retr("sub/data.txt", local.getPath());
			assertEquals("0123456789abcdef", new String(Files.readAllBytes(local.toPath())));
		} finally {
			c.disconnect();
		}
	}
}
