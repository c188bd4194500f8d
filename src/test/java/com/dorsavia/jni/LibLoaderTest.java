/*
 * Checks platform naming, JVM version parsing and comparison, and LibLoader extraction and loading
 * from a classpath laid out as native/<platformKey>/. The loader is given a class loader that sees
 * only a temporary folder, so every resource it finds is one the test wrote.
 */
package com.dorsavia.jni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dorsavia.platforms.JVMVersion;
import com.dorsavia.platforms.Platform;
import com.dorsavia.platforms.impl.JVMVersions;
import com.dorsavia.platforms.impl.Platforms;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LibLoaderTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Counts temporary directories named LibLoader-jni-* that hold data.txt; a null listing counts
	 * as 0, and comparing counts before and after shows whether one new extraction happened.
	 */
	private static int extracted() {
		File[] f = new File(System.getProperty("java.io.tmpdir")).listFiles((d, n) -> n.startsWith("LibLoader-jni-") && new File(d, n + "/data.txt").exists());
		return f == null ? 0 : f.length;
	}

	@Test
	public void platformKeysVersionsAndExtraction() throws Exception {
		Platform p = Platforms.current();
		// The test assumes Linux; the ".*" alternative accepts any architecture suffix.
		assertTrue(p.getPlatformKey(), p.getPlatformKey().matches("linux_(x86-64|aarch64|.*)"));
		assertEquals("libfoo.so", p.getLibFileName("foo"));

		JVMVersion v = JVMVersions.of("17.0.2+8");
		assertEquals(17, v.major());
		assertEquals(2, v.security());
		assertTrue(v.compareTo(JVMVersions.of("1.8.0_292")) > 0);
		// Unparseable text is expected to give version 0.0.0.
		assertEquals(JVMVersions.of(0, 0, 0), JVMVersions.of("garbage"));
		assertTrue(JVMVersions.current().major() >= 17);

		Path res = tmp.newFolder("cp").toPath();
		Path dir = Files.createDirectories(res.resolve("native/" + p.getPlatformKey()));
		Files.write(dir.resolve("data.txt"), "payload".getBytes(StandardCharsets.UTF_8));
		// A null parent keeps the loader from seeing anything but the temporary folder.
		try (URLClassLoader cl = new URLClassLoader(new URL[] { res.toUri().toURL() }, null)) {
			LibLoader l = new LibLoader("native", cl);
			int before = extracted();
			// The absent name is skipped without error, so only data.txt is extracted and the
			// count grows by one.
			l.extractFiles("data.txt", "absent.txt");
			assertEquals(before + 1, extracted());
			// With false, a missing library is tolerated; with true, the same call must throw
			// FileNotFoundException.
			l.loadFiles(false, "absent.so");
			try {
				l.load("nolib");
				fail();
			} catch (FileNotFoundException e) {
				// The message names the resource path, including the platform directory.
				assertTrue(e.getMessage(), e.getMessage().contains("native/" + p.getPlatformKey() + "/"));
			}
			try {
				l.loadFiles(true, "absent.so");
				fail();
			} catch (FileNotFoundException expected) {
			}
		}
	}
}
