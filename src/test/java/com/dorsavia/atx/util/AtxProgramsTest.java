/*
 * Runs the ATX2XML and XML2ATX mains in child JVMs on this class path and checks their exit codes
 * and output, and calls their static converters directly to check round trips between ATX text and
 * XML.
 */
package com.dorsavia.atx.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AtxProgramsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Returns {exit code as text, merged output}; the output is read to the end before waitFor, so
	 * a child with a lot of output cannot block on a full pipe.
	 */
	private static String[] run(Class<?> main, String... args) throws Exception {
		List<String> cmd = new ArrayList<>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), main.getName()));
		cmd.addAll(Arrays.asList(args));
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		return new String[] { String.valueOf(p.waitFor()), out };
	}

	@Test
	public void atxLineToXml() throws Exception {
		// The backslash before the space keeps "x y" as one attribute value.
		String[] r = run(ATX2XML.class, "root a=1 b=x\\ y");
		assertEquals(r[1], "0", r[0]);
		assertTrue(r[1], r[1].contains("<root a=\"1\" b=\"x y\"/>"));
		// Without arguments the program must exit with a nonzero code.
		assertNotEquals("0", run(ATX2XML.class)[0]);
	}

	@Test
	public void textAfterClosedChildrenGoesBackToItsElement() throws Exception {
		String atx = XML2ATX.toATX1("<a><b><c/></b>text</a>");
		// One tab per depth level, and a leading > marks text; the text after </b> sits at depth
		// 1, under a again.
		assertEquals("a\n\tb\n\t\tc\n\t>text", atx);
		// Whitespace around newlines is stripped before the XML is compared.
		assertEquals("<a><b><c/></b>text</a>", ATX2XML.toXML(atx).replaceAll("\\s*\n\\s*", ""));
		// the parser gives the text around an entity in several chunks
		assertEquals("a\n\t>x & y", XML2ATX.toATX1("<a>x &amp; y</a>"));
	}

	@Test
	public void xmlToAtxAndCode() throws Exception {
		File xml = tmp.newFile("t.xml");
		Files.write(xml.toPath(), "<root a=\"1\\2\"><b>hi</b>  <c d=\"x y\"/></root>".getBytes(StandardCharsets.UTF_8));
		String[] r = run(XML2ATX.class, xml.getPath());
		assertEquals(r[1], "0", r[0]);
		// The backslash in the attribute is doubled, the space is escaped, and the whitespace-only
		// text between b and c is dropped.
		assertEquals("root a=1\\\\2\n\tb\n\t\t>hi\n\tc d=x\\ y", r[1]);
		assertEquals("<root a=\"1\\2\"><b>hi</b><c d=\"x y\"/></root>", ATX2XML.toXML(r[1]).replaceAll("\\s*\n\\s*", ""));
		r = run(XML2ATX.class, "-code", xml.getPath());
		assertEquals(r[1], "0", r[0]);
		// With -code, each line becomes a quoted Java literal with backslashes escaped again and
		// two spaces per depth level.
		assertEquals("\"root a=1\\\\\\\\2\",\n\"  b\",\n\"    >hi\",\n\"  c d=x\\\\ y", r[1]);
		r = run(XML2ATX.class, new File(tmp.getRoot(), "missing.xml").getPath());
		assertNotEquals("0", r[0]);
		// A missing file gives a nonzero exit, and the exception name appears in the output.
		assertTrue(r[1], r[1].contains("FileNotFoundException"));
	}
}
