// Stand-in for the flak web framework, written from its callers in this tree.
package flak.jackson;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class JacksonPlugin {
	private final Map<String, ObjectMapper> mappers = new ConcurrentHashMap<>();

	public void registerMapper(String name, ObjectMapper mapper) { mappers.put(name, mapper); }

	public ObjectMapper getMapper(String name) { return mappers.computeIfAbsent(name, n -> new ObjectMapper()); }
}
