/*
 * Runs TimeServer and TimeClient as separate JVMs and checks, from the lines they print, that the
 * client reaches an estimate, a correction and finally a time offset close to zero. Each process's
 * output is read into a queue on a daemon thread, and await scans that queue for a matching line.
 */
package com.dorsavia.ibus.util;

import org.junit.Test;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import static org.junit.Assert.*;

/** Runs the two programs as their mains start them (the server listens on its fixed port 7171). */
public class TimeServerClientTest {

	/**
	 * Starts main with the test's Java runtime and classpath, with stderr merged into stdout; a
	 * daemon thread pushes each output line into the queue until the stream ends, and read errors
	 * just end that thread.
	 */
	static Process java(BlockingQueue<String> lines, Class<?> main, String... args) throws Exception {
		List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
				"-cp", System.getProperty("java.class.path"), main.getName()));
		cmd.addAll(List.of(args));
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		Thread t = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
				for (String l; (l = in.readLine()) != null;) lines.add(l);
			} catch (Exception e) {
			}
		});
		t.setDaemon(true);
		t.start();
		return p;
	}

	static String await(BlockingQueue<String> lines, String regex) throws InterruptedException {
		// One 30 s deadline covers the whole search, and lines that do not match are discarded.
		// Once the time is up, poll gets a non-positive timeout and returns null, which ends the
		// loop with the error.
		long end = System.currentTimeMillis() + 30000;
		for (String l; (l = lines.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null;)
			if (Pattern.matches(regex, l)) return l;
		throw new AssertionError("no line matching " + regex);
	}

	@Test
	public void clientEstimatesOffsetAgainstServer() throws Exception {
		BlockingQueue<String> srvOut = new LinkedBlockingQueue<>(), out = new LinkedBlockingQueue<>();
		Process srv = java(srvOut, TimeServer.class), clt = null;
		try {
			// The client is started only after the server prints that it is listening.
			await(srvOut, ".*listening on .*:7171");
			clt = java(out, TimeClient.class, "127.0.0.1");
			await(out, "1st estimate = -?\\d+ \\+/- \\d+ms");
			await(out, "correction = -?\\d+");
			String offset = await(out, "Time offset: -?\\d+");
			// Both processes run on the same machine, so the printed offset must be under 1000 in
			// absolute value.
			assertTrue(offset, Math.abs(Long.parseLong(offset.substring("Time offset: ".length()))) < 1000);
		} finally {
			if (clt != null) clt.destroyForcibly().waitFor();
			srv.destroyForcibly().waitFor();
		}
	}
}
