/*
 * Builds a small capture with AsyncBinaryLog, plain and gzip, then runs BinaryLogDecoder's main in
 * a separate JVM and checks its exit code and printed records. It also checks that a run with no
 * arguments fails and prints usage.
 */
package com.dorsavia.netutils.binlog.impl;

import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import static org.junit.Assert.*;

public class BinaryLogDecoderTest {

	/** Runs the decoder's main in a child JVM; returns exit code then the output. */
	static String[] decode(String... args) throws Exception {
		List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), BinaryLogDecoder.class.getName()));
		cmd.addAll(List.of(args));
		// Stderr is merged into stdout so that usage or errors printed on either stream are
		// captured. All output is read before waitFor, so a chatty child cannot stall on a full
		// pipe.
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		return new String[] { String.valueOf(p.waitFor()), out };
	}

	/**
	 * Writes one text record and one record of a custom type, and returns the file once the log is
	 * disposed.
	 */
	static File write(boolean gzip) throws Exception {
		File f = new File(Files.createTempDirectory("binlog").toFile(), gzip ? "cap.gz" : "cap.bin");
		f.deleteOnExit();
		AsyncBinaryLog log = new AsyncBinaryLog(f, gzip);
		// addType returns the numeric type id that the typed log call below must pass.
		int quote = log.addType("QUOTE", new Properties());
		log.log("session start");
		log.log(quote, new byte[] { 1, 2, (byte) 0xAB });
		log.dispose();
		return f;
	}

	@Test
	public void decodesPlainAndGzipLogs() throws Exception {
		for (boolean gz : new boolean[] { false, true }) {
			String[] r = decode(write(gz).getPath());
			// The decoder's whole output is the failure message, so a non-zero exit shows what it
			// printed.
			assertEquals(r[1], "0", r[0]);
			// Header or other lines are dropped; only the two record lines are kept, in file
			// order.
			String[] lines = r[1].lines().filter(l -> l.contains("TEXT") || l.contains("QUOTE")).toArray(String[]::new);
			assertEquals(r[1], 2, lines.length);
			assertTrue(lines[0], lines[0].matches("\\s*\\d{4}-\\d\\d-\\d\\d[ T][\\d:.]+\\s+TEXT\\s+session start"));
			// The payload bytes 1, 2 and 0xAB are expected as %-escaped lowercase hex: %01%02%ab.
			assertTrue(lines[1], lines[1].matches("\\s*\\d{4}-\\d\\d-\\d\\d[ T][\\d:.]+\\s+QUOTE\\s+%01%02%ab"));
		}
		// With no arguments, the exit code must be 1 and usage must be printed.
		String[] usage = decode();
		assertEquals("1", usage[0]);
		assertTrue(usage[1], usage[1].contains("Usage: BinaryLogDecoder"));
	}
}
