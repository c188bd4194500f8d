// Stand-in for the flak web framework, written from its callers in this tree.
package flak.spi;

/** Supplies handler arguments of one type (see AbstractApp.addCustomExtractor). */
public abstract class ArgExtractor<T> {
	protected final int index;

	protected ArgExtractor(int index) { this.index = index; }

	public abstract T extract(SPRequest request) throws Exception;
}
