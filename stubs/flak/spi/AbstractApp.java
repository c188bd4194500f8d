// Stand-in for the flak web framework, written from its callers in this tree.
package flak.spi;

import flak.App;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class AbstractApp implements App {
	protected final Map<Class<?>, ArgExtractor<?>> extractors = new ConcurrentHashMap<>();

	public <T> void addCustomExtractor(Class<T> type, ArgExtractor<T> extractor) { extractors.put(type, extractor); }
}
