/*
 * Static helpers that fetch JSON lists of server objects over HTTP and narrow them with an
 * optional predicate. Most list methods pass a fixed endpoint to listObjects, which keys the
 * results by each object's "id" field. getObject then reduces such a map to a single object, under
 * a strict or lenient rule for several matches. Extension versions are handled apart, as a sorted
 * set rather than a map keyed by id.
 */
package com.dorsavia.psrv.cli.cmd.common;

import com.dorsavia.fmk2.util.ThrowingSupplier;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.psrv.cli.PsrvClient;
import com.dorsavia.psrv.cli.http.SimpleClient;
import com.dorsavia.psrv.common.Urls;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public final class SearchTools
{
	private SearchTools()
	{
	}
	private static final Log log = Logging.get(SearchTools.class);

	public static Map<String, Map> listPackages(PsrvClient client, Predicate<Map> filter)
	{
		return listObjects(client, "/api/repository/package", filter);
	}

	public static Map<String, Map> listInstalledPackages(PsrvClient client, Predicate<Map> filter)
	{
		return listObjects(client, "/api/env/package", filter);
	}

	public static Map<String, Map> listProcesses(PsrvClient client, Predicate<Map> filter)
	{
		return listObjects(client, "/api/env/process", filter);
	}

	public static Map<String, Map> listExtensions(PsrvClient client, Predicate<Map> filter)
	{
		return listObjects(client, "/api/env/ext", filter);
	}

	public static Set<Map<String, Object>> listExtensionVersions(PsrvClient client, String extId, Predicate<Map<String, Object>> filter)
	{
		// Versions compare as plain strings, so "1.10" sorts before "1.9", and two entries with
		// equal version strings collapse into one set element.
		Comparator<Map> comparator = (o1, o2) -> {
			String v1 = (String) o1.get("version");
			String v2 = (String) o2.get("version");
			return v1.compareTo(v2);
		};
		if (filter == null) {
			filter = obj -> true;
		}
		SimpleClient clt = client.newHttpClient();
		List<Map<String,Object>> fullList = clt.getJSON(Urls.ENV_EXTENSION(extId), List.class);
		return fullList.stream().filter(filter).collect(Collectors.toCollection(() -> new TreeSet<>(comparator)));
	}

	public static Map<String, Map> listInstances(PsrvClient client, Predicate<Map> filter)
	{
		return listObjects(client, "/api/env/instance", filter);
	}

	public static Map getObject(PsrvClient client, String url, Predicate<Map> filter, boolean strict)
	{
		return getObject(() -> listObjects(client, url, filter), strict);
	}
	
	/**
	 * Empty results always throw; with several results, strict mode throws and lenient mode logs a
	 * warning and returns the first value the map yields.
	 */
	private static Map getObject(ThrowingSupplier<Map<String,Map>> map, boolean strict)
	{
		Map<String, Map> objects = map.get();
		if (objects.isEmpty()) {
			throw new IllegalArgumentException("Could not find object");
		}
		if (objects.size() > 1) {
			if (strict) {
				throw new IllegalArgumentException("Several objects found");
			}
			log.warn("Found several matching objects: %s", objects);			
		}
		return objects.values().iterator().next();
	}

	public static Map<String, Map> listObjects(PsrvClient client, String url, Predicate<Map> filter)
	{
		SimpleClient clt = client.newHttpClient();
		List<Map> fullList = clt.getJSON(url, List.class);
		// A null filter accepts every object, and Collectors.toMap throws IllegalStateException if
		// two objects share the same "id".
		return fullList.stream().filter((filter != null)?filter:(obj -> true)).collect(Collectors.toMap(p -> (String) p.get("id"), p -> p));
	}

}
