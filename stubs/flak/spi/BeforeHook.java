// Stand-in for the flak web framework, written from its callers in this tree.
package flak.spi;

import flak.Request;

/** A plugin run before each request. */
public interface BeforeHook {
	void before(Request r) throws Exception;
}
