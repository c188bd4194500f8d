/*
 * Builds a zip in memory with Zipper from several sources: text, a filtered directory tree, a
 * missing file, and a child Zipper that writes under a path prefix. It then reads the archive back
 * with ZipInputStream to check each entry name and its content.
 */
package com.dorsavia.fmk2.util.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ZipperTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void buildsArchiveFromTextFilesDirsAndChildren() throws Exception {
		Path dir = tmp.newFolder("d").toPath();
		Files.write(dir.resolve("a.txt"), "AAA".getBytes(StandardCharsets.UTF_8));
		Files.createDirectories(dir.resolve("sub"));
		Files.write(dir.resolve("sub/b.log"), "BB".getBytes(StandardCharsets.UTF_8));
		Files.write(dir.resolve("sub/skip.tmp"), "x".getBytes(StandardCharsets.UTF_8));

		Zipper z = new Zipper();
		z.addText("readme", "héllo");
		// A second entry under a name already used is dropped, so "readme" keeps its first text.
		z.addText("readme", "dup ignored");
		// The filter keeps skip.tmp out. Entries are named docs/ plus their path relative to dir.
		z.addRecursively("docs", dir, p -> !p.endsWith(".tmp"));
		// A missing file adds no entry and throws nothing.
		z.addFile("missing", dir.resolve("nope"));
		// The child writes into z and puts "child/" in front of each name.
		Zipper child = new Zipper(z, "child/");
		child.addBytes("raw", new ByteArrayInputStream(new byte[] { 1, 2, 3 }));
		child.addToStream("s", o -> o.write('z'));
		try {
			// The writer's IOException reaches the caller, yet an empty "child/bad" entry remains
			// in the archive.
			child.addToStream("bad", o -> { throw new IOException("disk"); });
			fail();
		} catch (IOException e) {
			assertEquals("disk", e.getMessage());
		}
		// The count comes to 15 bytes: "héllo" is 6 UTF-8 bytes because é takes two, then 3 for
		// AAA, 2 for BB, 3 raw and 1 for z. The dropped duplicate and the filtered file add
		// nothing.
		assertEquals(6 + 3 + 2 + 3 + 1, z.getBytesWritten());
		z.close();

		Map<String, String> got = new LinkedHashMap<>();
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(z.toByteArray()))) {
			for (ZipEntry e; (e = in.getNextEntry()) != null;)
				got.put(e.getName(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
		assertEquals("héllo", got.remove("readme"));
		assertEquals("AAA", got.remove("docs/a.txt"));
		assertEquals("BB", got.remove("docs/sub/b.log"));
		assertEquals("\1\2\3", got.remove("child/raw"));
		assertEquals("z", got.remove("child/s"));
		assertEquals("", got.remove("child/bad"));
		// Every expected entry has been removed, so the archive holds nothing else.
		assertEquals("{}", got.toString());
	}
}
