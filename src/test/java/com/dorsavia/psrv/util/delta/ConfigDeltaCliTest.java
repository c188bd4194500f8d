/*
 * Checks how a delta between two configs, or between two file trees, is written as command lines,
 * each prefixed with cmd. ConfigCliGenerator writes property deletes, sets and node changes for a
 * ConfigDelta. FileCliGenerator writes addFile commands for a FilesDelta, putting some file bodies
 * inline and the rest into a Zipper under a path prefix.
 */
package com.dorsavia.psrv.util.delta;

import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.Schemas;
import com.dorsavia.fmk2.util.cfg.util.Configs;
import com.dorsavia.fmk2.util.file.Zipper;
import com.dorsavia.psrv.repo.fs.FileAccessor;
import com.dorsavia.psrv.util.delta.cli.ConfigCliGenerator;
import com.dorsavia.psrv.util.delta.cli.FileCliGenerator;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ConfigDeltaCliTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Builds a config from alternating key and value arguments and appends one tag node, with
	 * property k, per tag, in order.
	 */
	private static Config cfg(Object[] props, String... tags) {
		Config c = Configs.create(props);
		for (String t : tags) c.addNode("tag", Configs.create("k", t));
		return c;
	}

	/**
	 * Runs the generator into a string; opts are option names and values in turn.
	 */
	private static String gen(ConfigDelta d, Object... opts) {
		StringBuilder out = new StringBuilder();
		new ConfigCliGenerator(d, out, "cmd", new GenOptions(opts)).generate();
		return out.toString();
	}

	@Test
	public void configChangesBecomeCliCommands() {
		Config before = cfg(new Object[]{"a", "1", "b", "2", "d", "x"}, "1", "2");
		Config after = cfg(new Object[]{"a", "1", "b", "3", "c", "new val"}, "1", "5", "6");
		// Trace: d exists only before, so it is deleted; b changed and c is new, set on one line
		// with the spaced value quoted. tag[1], the second node, went from 2 to 5 and is updated
		// in place, while the first is equal and untouched; the third node, 6, is added.
		assertEquals("cmd -d d\n"
				+ "cmd b=3 c='new val'\n"
				+ "cmd -updateNode tag[1] k=5\n"
				+ "cmd -addNode tag k=6\n", gen(new ConfigDelta(before, after)));

		// a removed config is a reset; a new one lists all its properties; equal configs give nothing
		assertEquals("cmd -R\n", gen(new ConfigDelta(before, null), "singleLineProps", true));
		assertEquals("cmd a=1 b=2 d=x\ncmd -addNode tag k=1\ncmd -addNode tag k=2\n", gen(new ConfigDelta(null, before)));
		ConfigDelta same = new ConfigDelta(before, before.clone());
		assertEquals("", gen(same));
		// ignored properties are neither updated nor deleted
		assertEquals("cmd -updateNode tag[1] k=5\ncmd -addNode tag k=6\n",
				gen(new ConfigDelta(before, after, java.util.Arrays.asList("b", "c", "d"))));

		// a new node lists its whole list value, whatever the parent holds under the same name
		Config parent = Configs.create("l", "a,b,c,d,e");
		parent.setSchema(Schemas.parseXMLString("<schema name=\"s\"><property name=\"l\" type=\"list\"/>"
				+ "<node name=\"tag\"><property name=\"l\" type=\"list\"/></node></schema>"));
		Config withTag = parent.clone();
		withTag.addNode("tag", Configs.create("l", "a,b,c,d,e,f"));
		// The new node's l is written in full, a to f, not as a change against the parent's a to
		// e.
		assertEquals("cmd -addNode tag l=a,b,c,d,e,f\n", gen(new ConfigDelta(parent, withTag)));
	}

	@Test
	public void changedFilesAreInlinedOrZipped() throws Exception {
		FileAccessor files = new FileAccessor(tmp.newFolder().toPath());
		byte[] big1 = ("1" + "x".repeat(2000)).getBytes(), big2 = ("2" + "x".repeat(2000)).getBytes(), bin = {(byte) 0xff, 0, 1};
		files.updateFile("a/app.xml", big1, false);
		files.updateFile("b/app.xml", big2, false);
		files.updateFile("key.bin", bin, false);
		files.updateFile("small.txt", "one\ntwo\n".getBytes(), false);
		StringBuilder out = new StringBuilder();
		Zipper zip = new Zipper();
		// The delta runs from an empty folder to files, so every file is new; zip entries are
		// prefixed with files/p/.
		new FileCliGenerator(new FilesDelta(new FileAccessor(tmp.newFolder().toPath()), files, false), out, "cmd", zip, new GenOptions(), "files/p/").generate();
		zip.close();

		// large files and files that are not UTF-8 text go into the zip, each under its own path
		for (String path : new String[]{"a/app.xml", "b/app.xml", "key.bin"})
			assertTrue(out.toString(), out.toString().contains("cmd addFile " + path + " -file files/p/" + path + "\n"));
		// small.txt is short text, so its body is written inline as a here-document ending in EOF.
		assertTrue(out.toString(), out.toString().contains("cmd addFile small.txt << EOF\none\ntwo\nEOF\n"));
		Map<String, byte[]> entries = new HashMap<>();
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip.toByteArray()))) {
			for (ZipEntry e; (e = in.getNextEntry()) != null; ) entries.put(e.getName(), in.readAllBytes());
		}
		assertArrayEquals(big1, entries.get("files/p/a/app.xml"));
		assertArrayEquals(big2, entries.get("files/p/b/app.xml"));
		assertArrayEquals(bin, entries.get("files/p/key.bin"));
	}
}
