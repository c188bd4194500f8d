// Stand-in for the flak web framework, written from its callers in this tree.
package flak.backend.jdk;

import flak.Form;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Parameters of "a=1&b=2" (a query string or a url-encoded body); a repeated key gives several entries. */
public class FormImpl implements Form {
	private final List<Map.Entry<String, String>> params = new ArrayList<>();

	public FormImpl(String data, boolean decoded) {
		if (data == null) return;
		for (String p : data.split("&")) {
			if (p.isEmpty()) continue;
			int i = p.indexOf('=');
			String k = i < 0 ? p : p.substring(0, i), v = i < 0 ? "" : p.substring(i + 1);
			params.add(Map.entry(dec(k), dec(v)));
		}
	}

	private static String dec(String s) { return URLDecoder.decode(s, StandardCharsets.UTF_8); }

	@Override public String get(String name) {
		for (Map.Entry<String, String> e : params)
			if (e.getKey().equals(name)) return e.getValue();
		return null;
	}

	@Override public Iterable<Map.Entry<String, String>> parameters() { return params; }
}
