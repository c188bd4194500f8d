/*
 * Runs HexDump's main in a child JVM, writes two lines to its stdin and checks that each line is
 * dumped 16 bytes per row as hex next to its text, with ".." for the missing bytes and spaces
 * padding the text, and an empty line between the dumps of the two lines.
 */
package com.dorsavia.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class HexDumpTest {

	@Test
	public void mainDumpsEachStdinLine() throws Exception {
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), HexDump.class.getName()).redirectErrorStream(true).start();
		// Closing stdin ends the input so that main can finish; readAllBytes then reads until the
		// process closes its output.
		try (OutputStream in = p.getOutputStream()) {
			in.write("hello world, this is a hex dump\nA\n".getBytes(StandardCharsets.US_ASCII));
		}
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.US_ASCII);
		assertEquals(0, p.waitFor());
		// The 31-character first line fills one 16-byte row and 15 bytes of the next, leaving one
		// ".." and one space of padding; "A" leaves 15 of each.
		assertTrue(out, out.contains("\n68 65 6c 6c 6f 20 77 6f 72 6c 64 2c 20 74 68 69 | hello world, thi\n"
				+ "73 20 69 73 20 61 20 68 65 78 20 64 75 6d 70 .. | s is a hex dump \n\n"
				+ "41 .. .. .. .. .. .. .. .. .. .. .. .. .. .. .. | A               \n"));
	}
}
