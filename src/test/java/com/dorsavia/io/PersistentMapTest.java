/*
 * Checks that a file-backed map keeps puts and removals after dispose and reopen, that putting
 * null leaves no key, that a prefix given at reopen hides the keys that start with it, that
 * removal through values() is written to the file, and that clear is persisted too.
 */
package com.dorsavia.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.AbstractMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PersistentMapTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void survivesReopenWithRemovalsAndIgnoredPrefix() throws Exception {
		File f = new File(tmp.getRoot(), "map.ffs");
		PersistentMap<String, String> m = new PersistentMap<>(f, Serialization.STRING_SERIALIZER);
		m.put("a", "1");
		m.put("b", "2");
		m.put("tmp.c", "3");
		m.put("d", "4");
		m.remove("b");
		m.put("d", null);
		m.dispose();

		// Opened with "tmp." as the prefix to skip, only "a" remains: "b" was removed, "d" was set
		// to null and "tmp.c" is hidden, so the size is 1.
		PersistentMap<String, String> again = new PersistentMap<>(f, Serialization.STRING_SERIALIZER, "tmp.");
		try {
			assertEquals("1", again.get("a"));
			assertNull(again.get("b"));
			assertFalse(again.containsKey("d"));
			assertFalse(again.containsKey("tmp.c"));
			assertEquals(1, again.size());
			// Clearing this reopened map must also reach the file, which the third open checks.
			again.clear();
		} finally {
			again.dispose();
		}
		PersistentMap<String, String> cleared = new PersistentMap<>(f, Serialization.STRING_SERIALIZER);
		try {
			assertEquals(0, cleared.size());
		} finally {
			cleared.dispose();
		}
	}

	@Test
	public void viewsRemoveAndContainTheRightEntries() throws Exception {
		File f = new File(tmp.getRoot(), "views.ffs");
		PersistentMap<String, String> m = new PersistentMap<>(f, Serialization.STRING_SERIALIZER);
		m.put("a", "b");
		m.put("b", "x");
		// Removes the entry whose value is "b", which is key "a", not key "b"; the reopened map
		// confirms that "a" is gone and "b" is kept.
		assertTrue(m.values().remove("b"));
		// An entry for an absent key with a null value must not be reported as contained.
		assertFalse(m.entrySet().contains(new AbstractMap.SimpleEntry<String, String>("zz", null)));
		m.dispose();

		PersistentMap<String, String> again = new PersistentMap<>(f, Serialization.STRING_SERIALIZER);
		try {
			assertFalse(again.containsKey("a"));
			assertEquals("x", again.get("b"));
		} finally {
			again.dispose();
		}
	}
}
