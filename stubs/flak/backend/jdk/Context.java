// Stand-in for the flak web framework, written from its callers in this tree.
package flak.backend.jdk;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The routes of one scanned object, under a root URI. */
public class Context {
	private final String rootURI;
	private final List<MethodHandler> handlers = new CopyOnWriteArrayList<>();

	Context(String rootURI) { this.rootURI = rootURI; }

	public String getRootURI() { return rootURI; }

	List<MethodHandler> handlers() { return handlers; }
}
