/*
 * Runs the packaged server jar in child JVMs, as an end user would, and checks it over HTTP. Each
 * child is launched through start, which records its handle in procs; stop, run after each test,
 * adds the pid of any server that the start script detached, read from var/psrv.pid under each
 * home in homes, and ends them all. awaitUp polls /api/getStatus through get until the STATUS
 * pattern shows the expected environment and a run id above a given floor. Passing the previous
 * run id lets a test detect a reboot or an environment switch.
 */
package com.dorsavia.psrv;

import com.dorsavia.psrv.cli.Cli;
import com.dorsavia.psrv.cli.PsrvServer;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.dorsavia.psrv.cli.PsrvServer.waitFor;

/** The server started as the README says, from target/psrv.jar (made in the package phase; failsafe runs this after it). */
public class PsrvJarIT {
	/**
	 * Made absolute against the test JVM's working directory, so every child command gets a full
	 * path to the built jar.
	 */
	private static final File JAR = new File("target/psrv.jar").getAbsoluteFile();
	/**
	 * Group 1 captures the environment id and group 2 the run id; the .* parts require up, then
	 * envInfo, then runId in that order in the JSON text, so a response with these keys reordered
	 * would not match.
	 */
	private static final Pattern STATUS = Pattern.compile("\"up\":true.*\"envInfo\":\\{\"id\":\"(\\w+)\".*\"runId\":(\\d+)");

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Handles of every child JVM started through start, ended in stop after each test.
	 */
	private final List<ProcessHandle> procs = new ArrayList<>();
	/**
	 * Only homes of servers launched through the psrv start script go here, since start never sees
	 * the detached server process.
	 */
	private final List<File> homes = new ArrayList<>();

	@After
	public void stop() throws Exception {
		// a server that the start script runs detached writes its pid in var/psrv.pid
		for (File home : homes) {
			File pid = new File(home, "var/psrv.pid");
			// A missing pid file adds nothing, and ProcessHandle.of yields an empty Optional when
			// no live process has that pid, so nothing is added then either.
			if (pid.isFile()) ProcessHandle.of(Long.parseLong(Files.readString(pid.toPath()).trim())).ifPresent(procs::add);
		}
		for (ProcessHandle p : procs) {
			// destroy asks for a normal termination first; a process still alive after 30 s is
			// then killed with destroyForcibly.
			p.destroy();
			try {
				p.onExit().get(30, TimeUnit.SECONDS);
			} catch (TimeoutException e) {
				p.destroyForcibly();
			}
		}
	}

	private Process start(File log, String... args) throws Exception {
		// Uses the java executable of the JVM running the test, so the children run on the same
		// Java version.
		List<String> cmd = new ArrayList<>(List.of(new File(System.getProperty("java.home"), "bin/java").getPath()));
		cmd.addAll(Arrays.asList(args));
		// Standard error is merged into standard output and both go to the log file, so the child
		// never blocks on an unread pipe.
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log).start();
		// Registered before returning, so stop ends the child even if an assertion right after
		// starting it fails.
		procs.add(p.toHandle());
		return p;
	}

	private static String get(int port, String path) throws Exception {
		// Always targets loopback; path must begin with a slash.
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
		try {
			// A non-200 status becomes an AssertionError carrying the path, which awaitUp catches
			// to keep polling.
			assertEquals(path, 200, c.getResponseCode());
			return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		} finally {
			c.disconnect();
		}
	}

	/** Waits (the README's minute) for a server up on the port in environment env with a run id above minRun; returns the run id. */
	private static int awaitUp(int port, String env, int minRun) throws Exception {
		// A one-element array so the lambda can hand the parsed run id back out.
		int[] run = {0};
		waitFor(() -> {
			Matcher m;
			try {
				m = STATUS.matcher(get(port, "/api/getStatus"));
			} catch (Exception | AssertionError e) {
				return false;
			}
			// The short-circuit && assigns run[0] only once the environment matches; for example
			// with minRun 3, a status showing run 3 keeps polling while one showing run 4 ends the
			// wait and 4 is returned.
			return m.find() && m.group(1).equals(env) && (run[0] = Integer.parseInt(m.group(2))) > minRun;
		});
		return run[0];
	}

	@Test
	public void installOnlyThenScriptStartEnvSwitchAndReboot() throws Exception {
		// home holds the installed server, cli the CLI state that Cli.exec reads and writes.
		File home = tmp.newFolder("home"), cli = tmp.newFolder("cli");
		// Registered so stop can find and kill the server that the start script detaches.
		homes.add(home);
		int port = PsrvServer.freePorts();
		// The install run must exit by itself within 60 s with status 0, having laid out the home.
		Process install = start(new File(tmp.getRoot(), "install.log"), "-jar", JAR.getPath(), "-installOnly", "-home", home.getPath(),
				"-env", "TEST", "-setup", "CLIENT", "-openBrowser", "false", "-httpPort", String.valueOf(port));
		assertTrue(install.waitFor(60, TimeUnit.SECONDS));
		assertEquals(0, install.exitValue());
		// The jar copied into the home must have the same length as the built one.
		assertEquals(JAR.length(), new File(home, "var/jars/psrv.jar").length());
		// The chosen HTTP port must have been written into the home's config.xml.
		assertTrue(Files.readString(new File(home, "config.xml").toPath()).contains("httpPort=\"" + port + "\""));

		// The script itself must exit 0; the server it starts keeps running and is later found
		// through its pid file.
		assertEquals(0, new ProcessBuilder(new File(home, "psrv").getPath(), "start").start().waitFor());
		int run = awaitUp(port, "TEST", 0);
		Cli.exec(cli, "host", "127.0.0.1");
		Cli.exec(cli, "config", "port", String.valueOf(port));
		Cli.exec(cli, "login", "admin", "admin");
		Cli.exec(cli, "env", "add", "OTHER");
		Cli.exec(cli, "env", "switch", "OTHER");
		// Switching environment restarts the server: a run id above the previous one proves it,
		// and the old CLI session is no longer logged in, as checked next.
		run = awaitUp(port, "OTHER", run);
		assertTrue(Cli.exec(cli, "status").contains("You are not logged in!"));
		Cli.exec(cli, "login", "admin", "admin");
		// A reboot keeps the environment OTHER but must again raise the run id.
		Cli.exec(cli, "server", "reboot");
		awaitUp(port, "OTHER", run);
	}

	@Test
	public void startedFromTheJarServesItsDocAndABackupGetsItsBootConnection() throws Exception {
		// Neither home is added to homes: both servers are started directly through start, so
		// procs already holds them.
		File main = tmp.newFolder("main"), backup = tmp.newFolder("backup");
		int port = PsrvServer.freePorts();
		start(new File(tmp.getRoot(), "main.log"), "-jar", JAR.getPath(), "-home", main.getPath(), "-env", "TEST", "-setup", "CLIENT",
				"-openBrowser", "false", "-httpPort", String.valueOf(port));
		awaitUp(port, "TEST", 0);
		// The documentation index must be served both by its file name and by its directory path.
		assertTrue(get(port, "/api/psrvdoc/index.html").contains("<h1>Process server documentation</h1>"));
		assertTrue(get(port, "/api/psrvdoc/").contains("<h1>Process server documentation</h1>"));

		// on its boot connection the backup downloads the main's jar under the version the main advertises
		int backupPort = PsrvServer.freePorts();
		// The system properties come before -jar so they reach the backup's JVM instead of being
		// passed as program arguments.
		start(new File(tmp.getRoot(), "backup.log"), "-Dpsrv.noBackupReboot=true", "-Dpsrv.allowSystemExit=false", "-jar", JAR.getPath(),
				"-home", backup.getPath(), "-env", "TEST", "-openBrowser", "false", "-httpPort", String.valueOf(backupPort),
				"-mainHost", "127.0.0.1", "-mainPort", String.valueOf(port + 1));
		// Named after the version this test build reports for itself.
		File got = new File(backup, "var/jars/psrv-" + PsrvVersion.getPsrvVersion() + ".jar");
		// Polls until the downloaded file reaches the full length of the built jar.
		waitFor(() -> got.length() == JAR.length());
	}
}
