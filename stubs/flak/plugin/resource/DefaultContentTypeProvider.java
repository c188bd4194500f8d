// Stand-in for the flak web framework, written from its callers in this tree.
package flak.plugin.resource;

import java.util.Locale;
import java.util.Map;

public class DefaultContentTypeProvider {
	private static final Map<String, String> TYPES = Map.ofEntries(Map.entry("html", "text/html"), Map.entry("htm", "text/html"),
		Map.entry("css", "text/css"), Map.entry("js", "application/javascript"), Map.entry("json", "application/json"),
		Map.entry("map", "application/json"), Map.entry("txt", "text/plain"), Map.entry("md", "text/markdown"),
		Map.entry("xml", "application/xml"), Map.entry("png", "image/png"), Map.entry("gif", "image/gif"),
		Map.entry("jpg", "image/jpeg"), Map.entry("jpeg", "image/jpeg"), Map.entry("svg", "image/svg+xml"),
		Map.entry("ico", "image/x-icon"), Map.entry("woff", "font/woff"), Map.entry("woff2", "font/woff2"),
		Map.entry("ttf", "font/ttf"), Map.entry("pdf", "application/pdf"), Map.entry("zip", "application/zip"),
		Map.entry("jar", "application/java-archive"));

	/** The type for the path's extension, null when unknown. */
	public String getContentType(String path) {
		int i = path.lastIndexOf('.');
		return i < 0 ? null : TYPES.get(path.substring(i + 1).toLowerCase(Locale.ROOT));
	}
}
