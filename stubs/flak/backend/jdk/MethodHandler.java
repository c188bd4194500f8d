// Stand-in for the flak web framework, written from its callers in this tree.
package flak.backend.jdk;

import flak.annotations.Delete;
import flak.annotations.Head;
import flak.annotations.Patch;
import flak.annotations.Post;

import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** One route: ":x" matches a segment, "*x" the non-empty rest of the path (kept raw); a trailing "/" is optional. */
public class MethodHandler {
	private final String httpMethod, route;
	final Method method;
	final Object target;
	private final String[] pattern;

	MethodHandler(String root, String route, Object target, Method method) {
		this.route = route;
		this.target = target;
		this.method = method;
		httpMethod = method.isAnnotationPresent(Post.class) ? "POST" : method.isAnnotationPresent(Delete.class) ? "DELETE"
			: method.isAnnotationPresent(Patch.class) ? "PATCH" : method.isAnnotationPresent(Head.class) ? "HEAD" : "GET";
		pattern = split(root + route);
	}

	public String getHttpMethod() { return httpMethod; }

	public String getRoute() { return route; }

	public Method getJavaMethod() { return method; }

	static String[] split(String path) {
		return path.isEmpty() || path.equals("/") ? new String[0] : path.substring(1).split("/", -1);
	}

	static String decode(String s) { return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8); }

	/** The path values, or null when the path does not match. */
	List<String> match(String[] path) {
		List<String> v = new ArrayList<>();
		for (int i = 0; i < pattern.length; i++) {
			String p = pattern[i];
			if (p.startsWith("*")) {
				if (path.length <= i || path.length == i + 1 && path[i].isEmpty()) return null;
				v.add(String.join("/", Arrays.copyOfRange(path, i, path.length)));
				return v;
			}
			if (i >= path.length) return null;
			String s = decode(path[i]);
			if (p.startsWith(":")) v.add(s);
			else if (!p.equals(s)) return null;
		}
		return path.length == pattern.length || path.length == pattern.length + 1 && path[pattern.length].isEmpty() ? v : null;
	}

	private static int kind(String[] p, int i) {
		return i >= p.length ? 0 : p[i].startsWith("*") ? 1 : p[i].startsWith(":") ? 2 : 3;
	}

	/** Positive when this route is more specific than o: the first literal segment where o has a value wins. */
	int compare(MethodHandler o) {
		for (int i = 0; i < Math.max(pattern.length, o.pattern.length); i++) {
			int d = kind(pattern, i) - kind(o.pattern, i);
			if (d != 0) return d;
		}
		return 0;
	}
}
