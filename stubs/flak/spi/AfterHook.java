// Stand-in for the flak web framework, written from its callers in this tree.
package flak.spi;

import flak.Request;

/** A plugin run after each request, even a failed one. */
public interface AfterHook {
	void after(Request r);
}
