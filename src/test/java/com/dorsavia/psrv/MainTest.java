/*
 * Runs psrv Main in child JVMs on a temporary home and checks its ports, created files and restart
 * from config.xml. start waits for the web URL line, then drains the rest of the output on a
 * daemon thread. The HTTP port is given, the agent bus listens on port + 1 and the web socket on
 * port + 2. A second start without -env shows that the agent bus does not start, and a third
 * checks that a local agent registers its host.
 */
package com.dorsavia.psrv;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class MainTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private Process proc;

	@After
	public void stop() throws Exception {
		kill();
	}

	/**
	 * Tries a normal destroy, then forces after 30 s.
	 */
	private void kill() throws InterruptedException {
		if (proc != null) {
			proc.destroy();
			if (!proc.waitFor(30, TimeUnit.SECONDS)) proc.destroyForcibly().waitFor();
			proc = null;
		}
	}

	/**
	 * Starts psrv.Main in a child JVM and waits for the line telling the URL of the web application.
	 */
	static Process start(File home, String... args) throws IOException {
		return start(Collections.emptyList(), home, args);
	}

	static Process start(List<String> jvmArgs, File home, String... args) throws IOException {
		return start(true, jvmArgs, home, args);
	}

	/**
	 * With wait false, returns at once (a backup server only prints the URL once it takes over).
	 */
	static Process start(boolean wait, List<String> jvmArgs, File home, String... args) throws IOException {
		// The same java and class path as the test JVM; JVM options come before the main class,
		// then -home, -openBrowser false and the caller's arguments.
		List<String> cmd = new ArrayList<>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path")));
		cmd.addAll(jvmArgs);
		cmd.addAll(Arrays.asList(Main.class.getName(), "-home", home.getPath(), "-openBrowser", "false"));
		cmd.addAll(Arrays.asList(args));
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
		StringBuilder out = new StringBuilder();
		// Reads until the URL banner appears, which clears wait and ends the loop. If the stream
		// ends first, wait stays true and start fails with everything read so far.
		for (String l; wait && (l = in.readLine()) != null; ) {
			out.append(l).append('\n');
			if (l.startsWith("You can access the web application at the following URL: http")) wait = false;
		}
		if (wait) throw new AssertionError("server did not start:\n" + out);
		// Keeps draining output so the child does not block on a full pipe.
		Thread t = new Thread(() -> { try { while (in.readLine() != null); } catch (IOException e) { } });
		t.setDaemon(true);
		t.start();
		return p;
	}

	/**
	 * Returns only the HTTP status code, disconnecting afterwards.
	 */
	static int httpStatus(int port, String path) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
		try {
			return c.getResponseCode();
		} finally {
			c.disconnect();
		}
	}

	/**
	 * True if a TCP connect to the loopback port succeeds.
	 */
	static boolean listening(int port) {
		try (Socket s = new Socket("127.0.0.1", port)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	@Test
	public void startsCreatesHomeAndRestartsOnIt() throws Exception {
		File home = tmp.newFolder("home");
		// Base port from freePorts; the checks below use it and the next two ports.
		int port = com.dorsavia.psrv.cli.PsrvServer.freePorts();
		proc = start(home, "-env", "TEST", "-setup", "CLIENT", "-httpPort", String.valueOf(port));
		assertEquals(200, httpStatus(port, "/"));
		assertTrue("agent bus", listening(port + 1));
		assertTrue("web socket", listening(port + 2));
		// The home gets git repositories for repo and the TEST environment, plus an admin user.
		assertTrue(new File(home, "repo/.git").isDirectory());
		assertTrue(new File(home, "environments/TEST/.git").isDirectory());
		assertTrue(new File(home, "environments/TEST/users/admin").exists());
		String cfg = new String(Files.readAllBytes(new File(home, "config.xml").toPath()));
		// The chosen ports are written to config.xml, which the second start relies on.
		assertTrue(cfg, cfg.contains("httpPort=\"" + port + "\"") && cfg.contains("agentPort=\"" + (port + 1) + "\""));
		kill();

		// the second start takes env, setup and ports from the home's config.xml
		proc = start(home);
		assertEquals(200, httpStatus(port, "/"));
		assertTrue(listening(port + 1));
	}

	@Test
	public void withoutEnvTheBootHintBlocksTheServer() throws Exception {
		File home = tmp.newFolder("noenv");
		int port = com.dorsavia.psrv.cli.PsrvServer.freePorts();
		// Without -env, only the web application comes up.
		proc = start(home, "-setup", "CLIENT", "-httpPort", String.valueOf(port));
		assertEquals(200, httpStatus(port, "/"));
		assertFalse("no process server, no agent bus", listening(port + 1));
		assertFalse(new File(home, "environments").exists());
	}

	@Test
	public void localAgentConnectsAndRegistersItsHost() throws Exception {
		File home = tmp.newFolder("local");
		File env = new File(home, "environments/TEST");
		env.mkdirs();
		// Creating settings.xml before start turns the local agent on for TEST.
		Files.write(new File(env, "settings.xml").toPath(), "<settings startLocalAgent=\"true\"/>".getBytes());
		int port = com.dorsavia.psrv.cli.PsrvServer.freePorts();
		proc = start(home, "-env", "TEST", "-setup", "CLIENT", "-httpPort", String.valueOf(port));
		File hosts = new File(env, "hosts");
		long end = System.currentTimeMillis() + 30_000;
		while (!(hosts.list() != null && hosts.list().length > 0) && System.currentTimeMillis() < end) Thread.sleep(300);
		// Polls up to 30 s, then expects exactly one host directory holding host.xml and agent
		// state under the home.
		String[] ids = hosts.list();
		assertTrue("host created by the agent", ids != null && ids.length == 1 && new File(hosts, ids[0] + "/host.xml").isFile());
		assertTrue(new File(home, "Agent/state.xml").isFile());
	}
}
