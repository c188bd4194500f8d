// Stand-in for the flak web framework, written from its callers in this tree.
package flak;

public final class Flak {
	private Flak() {}

	/** A new factory, thus a new server, on each call. */
	public static AppFactory getFactory() { return new AppFactory(); }
}
