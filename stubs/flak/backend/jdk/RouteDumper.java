// Stand-in for the flak web framework, written from its callers in this tree.
package flak.backend.jdk;

import flak.App;

import java.lang.reflect.Method;

public class RouteDumper {
	/** Appends one line per route: method, URI, Java method. */
	public StringBuilder dumpRoutes(App app, StringBuilder sb) {
		for (Context c : ((JdkApp) app).getHandlers())
			for (MethodHandler h : c.handlers()) {
				Method m = h.getJavaMethod();
				sb.append(h.getHttpMethod()).append(' ').append(c.getRootURI()).append(h.getRoute()).append(' ')
					.append(m.getDeclaringClass().getName()).append('.').append(m.getName()).append('\n');
			}
		return sb;
	}
}
