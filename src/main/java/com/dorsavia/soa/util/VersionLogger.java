/*
 * Logs at info level, in sorted order, the Implementation-Title of each manifest visible to the
 * given class loader whose title contains both "#" and ";".
 */
package com.dorsavia.soa.util;

import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

public class VersionLogger {
	private static final Log log = Logging.get(VersionLogger.class);

	public static void logComponents(ClassLoader loader) {
		List<String> versions = new ArrayList<>();
		try {
			Enumeration<URL> resources = loader.getResources("META-INF/MANIFEST.MF");
			while (resources.hasMoreElements()) {
				URL url = resources.nextElement();
				try (InputStream is = url.openStream()) {
					if (is != null) {
						Manifest manifest = new Manifest(is);
						Attributes mainAttrs = manifest.getMainAttributes();
						String title = mainAttrs.getValue(Attributes.Name.IMPLEMENTATION_TITLE);
						if (title != null && title.contains("#") && title.contains(";")) {
							versions.add(title);
						}
					}
				} catch (IOException e) {
					// A manifest that cannot be read is skipped with a debug message, and the rest
					// are still logged.
					if (log.isDebugEnabled()) {
						log.debug("Unable to read manifest from %s", url);
					}
				}
			}
			Collections.sort(versions);
			versions.forEach(log::info);
		} catch (IOException e) {
			// A failure to list the manifests is logged rather than thrown, so callers never see
			// it.
			log.error(e, "Unable to read versions. Cannot read manifest");
		}
	}
}
