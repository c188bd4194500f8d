// Stand-in for the flak web framework, written from its callers in this tree.
package flak;

import java.util.Map;

/** Parameters of a query string or a form; get gives the first value of a key, or null. */
public interface Query {
	String get(String name);

	Iterable<Map.Entry<String, String>> parameters();

	default String get(String name, String def) {
		String v = get(name);
		return v == null ? def : v;
	}

	default int getInt(String name, int def) {
		String v = get(name);
		return v == null ? def : Integer.parseInt(v);
	}

	default boolean getBool(String name, boolean def) {
		String v = get(name);
		return v == null ? def : Boolean.parseBoolean(v);
	}
}
