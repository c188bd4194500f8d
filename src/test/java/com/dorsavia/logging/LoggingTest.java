/*
 * Checks the logging package end to end: AsyncLoggerFactory writing formatted lines to rolling
 * files through an event queue, LogLimiter muting bursts and announcing it, the log4j bridge
 * appender and DateFileAppender name patterns, and PropertyLoggingConfiguration levels with reload
 * on file change. Each test writes under its own temporary folder and disposes any queue it
 * creates in finally.
 */
package com.dorsavia.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorsavia.event.EventQueueBuilder;
import com.dorsavia.event.IEventQueue;
import com.dorsavia.logging.impl.async.AsyncLoggerFactory;
import com.dorsavia.logging.impl.async.Log4JToIcapiAppender;
import com.dorsavia.logging.impl.common.PropertyLoggingConfiguration;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LoggingTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Reads the whole file as UTF-8.
	 */
	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void asyncFactoryLevelsFilesAndRolling() throws Exception {
		Properties p = new Properties();
		p.setProperty("logging.baseDir", tmp.getRoot().getPath());
		p.setProperty("logging.filename", "app");
		p.setProperty("logging.appendDate", "false");
		p.setProperty("logging.rollSize", "4k");
		// A 4 KB roll size with at most two files, so the later burst of lines forces rolling and
		// deletion.
		p.setProperty("logging.maxFiles", "2");
		// Sets DEBUG for loggers under a.b only; the other logger keeps the default level, which
		// does not enable debug.
		p.setProperty("logger.a.b", "DEBUG");
		IEventQueue q = new EventQueueBuilder().name("LoggingTest").get();
		try {
			AsyncLoggerFactory f = new AsyncLoggerFactory(p, q);
			Log ab = f.getLog("a.b.Cls"), other = f.getLog("x.Other");
			assertTrue(ab.isDebugEnabled());
			assertFalse(other.isDebugEnabled());
			ab.debug("first %d", 1);
			other.debug("hidden");
			other.warn("careful", new IllegalStateException("why"));
			// Messages reach the file through q, so the queue is synced before the file is read.
			q.sync();
			q.sync();
			String first = read(new File(tmp.getRoot(), "app.000.log"));
			String[] lines = first.split("\n");
			// The line starts with a 23-character timestamp, such as "2024-01-01 00:00:00.000",
			// then the level, a thread name ending in main, and the class's simple name.
			assertTrue(first, lines[0].matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3} DEBUG +\\S*main +Cls: first 1"));
			assertTrue(first, lines[1].matches(".{23} WARN +\\S*main +Other: careful"));
			// The exception's stack trace follows the warning line.
			assertTrue(first, lines[2].startsWith("java.lang.IllegalStateException: why"));
			assertFalse(first.contains("hidden"));
			// Each line runs roughly 100 bytes, so 100 of them hold about 10 KB, more than two 4
			// KB files.
			for (int i = 0; i < 100; i++)
				other.info("line %03d with some padding to fill the kilobyte quickly", i);
			q.sync();
			q.sync();
			String[] names = tmp.getRoot().list();
			Arrays.sort(names);
			assertEquals(2, names.length);
			// After sorting, the first remaining file is not app.000.log, so the oldest file was
			// deleted to stay within two.
			assertFalse(names[0].equals("app.000.log"));
			String last = read(new File(tmp.getRoot(), names[1]));
			assertTrue(last, last.contains("Other: line 099 with"));
			// A rolled file holds at least the 4 KB roll size.
			assertTrue(first.length() + "", new File(tmp.getRoot(), names[0]).length() >= 4096);
		} finally {
			q.dispose();
		}
	}

	@Test
	public void logLimiterMutesBurstsAndReenables() {
		List<String> infos = new ArrayList<>();
		// An INFO logger that records every written message, so the limiter's own notices can be
		// checked.
		Log log = new AbstractLogger("lim", Levels.INFO) {
			@Override
			protected void writeMsg(int level, Object msg, Throwable t) {
				infos.add(String.valueOf(msg));
			}

			@Override
			public void subscribe(LogListener l) {
			}

			@Override
			public void unsubscribe(LogListener l) {
			}
		};
		// Two calls are allowed, then the logger is muted and a single notice is logged.
		LogLimiter l = new LogLimiter(2, 60_000, 60_000);
		assertTrue(l.canLog(log));
		assertTrue(l.canLog(log));
		assertFalse(l.canLog(log));
		assertFalse(l.canLog(log));
		assertTrue(infos.get(0), infos.get(0).startsWith("Turning off WARN and ERROR logs on this logger (got 2 in "));
		// With the last argument 0, the very next call after muting re-enables the logger.
		LogLimiter quick = new LogLimiter(1, 60_000, 0);
		assertTrue(quick.canLog(log));
		assertFalse(quick.canLog(log));
		assertTrue(quick.canLog(log));
		// The muting notice of quick is infos.get(1), so the re-enabling notice is third.
		assertEquals("Re-enabling WARN and ERROR logs (0 logs dropped)", infos.get(2));
	}

	@Test
	public void log4jBridgeToAsyncPrinter() throws Exception {
		IEventQueue q = new EventQueueBuilder().name("Log4jTest").get();
		try {
			Properties p = new Properties();
			p.setProperty("logging.baseDir", tmp.getRoot().getPath());
			p.setProperty("logging.filename", "bridge");
			p.setProperty("logging.appendDate", "false");
			AsyncLoggerFactory af = new AsyncLoggerFactory(p, q);
			Logger bridged = Logger.getLogger("com.x.Bridged");
			// Without additivity false the event would also reach the root logger's appenders.
			bridged.setAdditivity(false);
			bridged.addAppender(new Log4JToIcapiAppender(af));
			bridged.error("from log4j");
			q.sync();
			q.sync();
			String out = read(new File(tmp.getRoot(), "bridge.000.log"));
			// The file must hold exactly this one line.
			assertTrue(out, out.matches(".{23} ERROR +\\S*main +Bridged: from log4j\n"));

			DateFileAppender dfa = new DateFileAppender();
			// %d{yyyy} is expanded with the current year when the file is set.
			dfa.setFile(tmp.getRoot() + "/app-%d{yyyy}.log");
			assertEquals(tmp.getRoot() + "/app-" + java.time.Year.now() + ".log", dfa.getFile());
			try {
				// An unclosed pattern brace must be rejected.
				dfa.setFile("app-%d{yyyy.log");
				throw new AssertionError();
			} catch (IllegalArgumentException expected) {
			}
		} finally {
			q.dispose();
		}
	}

	@Test
	public void configurationFileLevelsAndReload() throws Exception {
		File f = tmp.newFile("logging.properties");
		// WARN for every logger, TRACE under a.b, and the file checked every 50 ms.
		Files.write(f.toPath(), "logging.level=WARN\nlogger.a.b=TRACE\nlogging.configFile.watchPeriod=50ms\n".getBytes(StandardCharsets.UTF_8));
		PropertyLoggingConfiguration conf = PropertyLoggingConfiguration.open(f.getPath());
		assertEquals(Levels.WARN, conf.getLoggerLevel(null));
		assertEquals(Levels.TRACE, conf.getLoggerLevel("a.b.C"));
		// "a.bc" is not under "a.b", so the prefix matches whole name segments only.
		assertEquals(Levels.WARN, conf.getLoggerLevel("a.bc"));
		java.util.concurrent.CountDownLatch reloaded = new java.util.concurrent.CountDownLatch(1);
		conf.watch(reloaded::countDown);
		Files.write(f.toPath(), "logger.a.b=ERROR\n".getBytes(StandardCharsets.UTF_8));
		// Moving the modified time 5 seconds ahead makes the change visible even when the write
		// falls in the same timestamp tick.
		f.setLastModified(f.lastModified() + 5000);
		assertTrue(reloaded.await(5, java.util.concurrent.TimeUnit.SECONDS));
		assertEquals(Levels.ERROR, conf.getLoggerLevel("a.b.C"));
		// The new file drops logging.level, so loggers outside a.b fall back to INFO.
		assertEquals(Levels.INFO, conf.getLoggerLevel("a.bc"));
	}
}
