/*
 * Rebuilds an explicit classpath when the JVM was launched with a short classpath whose jar lists
 * the real entries in its manifest Class-Path attribute. getClasspath decides whether that case
 * applies, extractFromDynClassPath reads the first matching manifest and convertUrlToPath turns
 * its file URLs into native paths; fixClasspath writes the result to the compile tool default and
 * java.class.path.
 */
package com.dorsavia.soa.util;

import com.dorsavia.javagen.CompileTool;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

public class ClasspathFixer {
	private static final Log log = Logging.get(ClasspathFixer.class);

	/**
	 * Gets an explicit classpath for the given classloader, IFF the command line
	 * does not define java.class.path but uses the classpath
	 * declared in a JAR manifest.
	 *
	 * @return an exploded classpath
	 */
	public static String getClasspath(ClassLoader loader) {
		// A missing property defaults to a lone separator, which splits to no items and holds no
		// ".jar", so null is returned.
		String cp = System.getProperty("java.class.path", File.pathSeparator);
		String[] cpItems = cp.split(File.pathSeparator);
		// At most two entries with a jar somewhere, such as "app.jar", count as a manifest-driven
		// launch; a longer list is taken as already explicit.
		if (cpItems.length <= 2 && cp.contains(".jar")) {
			log.info("Detected shorten command-line method using classpath declared in the JAR manifest of " + cp);
			return extractFromDynClassPath(loader);
		}
		return null;
	}

	/**
	 * Calls {@link #getClasspath(ClassLoader)} for the current thread, and
	 * puts the classpath into the <code>java.class.path</code> property, and
	 * to the {@link CompileTool#DEFAULT default compile tool} of
	 * the framework.
	 */
	public static void fixClasspath() {
		ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
		String exploded = getClasspath(classLoader);
		// An empty result, from a Class-Path with no file: entries, leaves both settings
		// unchanged.
		if (exploded != null && !exploded.isEmpty()) {
			if (log.isDebugEnabled()) {
				log.debug("Override current classpath with " + exploded);
			}
			CompileTool.DEFAULT.setClasspath(exploded);
			System.setProperty("java.class.path", exploded);
		}
	}

	private static String extractFromDynClassPath(ClassLoader loader) {
		try {
			Enumeration<URL> resources = loader.getResources("META-INF/MANIFEST.MF");
			while (resources.hasMoreElements()) {
				URL url = resources.nextElement();
				try (InputStream is = url.openStream()) {
					if (is != null) {
						Manifest manifest = new Manifest(is);
						Attributes mainAttrs = manifest.getMainAttributes();
						String cp = mainAttrs.getValue(Attributes.Name.CLASS_PATH);
						// Manifests without Class-Path are skipped; the first one that has it
						// wins, even if later ones also declare one.
						if (cp == null) {
							continue;
						}
						return convertUrlToPath(cp);
					}

				} catch (IOException e) {
					if (log.isDebugEnabled()) {
						log.debug("Unable to read manifest from " + url);
					}
				}
			}
		} catch (IOException e) {
			throw new RuntimeException("Unable to read versions. Cannot read manifest", e);
		}
		log.debug("No Class-Path attribute found in META-INF/MANIFEST.MF");
		return null;
	}

	private static String convertUrlToPath(String urlCp) {
		List<String> outCp = new ArrayList<>();
		// Entries split on whitespace and only file: URLs are kept, so "file:/opt/a.jar lib/b.jar"
		// yields just /opt/a.jar; entries that fail to convert are logged and dropped.
		for (String elem : urlCp.split("\\s+")) {
			if (elem.startsWith("file:")) {
				try {
					URL elemUrl = new URL(elem);
					String path = Paths.get(elemUrl.toURI()).toString();
					outCp.add(path);
				} catch (Exception e) {
					log.warn("unable to decode: " + elem, e);
				}
			}
		}
		return String.join(File.pathSeparator, outCp);
	}
}
