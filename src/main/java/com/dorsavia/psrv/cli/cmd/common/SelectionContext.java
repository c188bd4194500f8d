/*
 * A parse context that selects server objects from the endpoint in url, using the command-line
 * options it holds as filters. Commands below it call findParent to reach it, then take the
 * explicit id or search with getPredicate, which turns options such as name, module, packageId or
 * processName into one combined test. getPromptDetail uses the same search to show in the prompt
 * what the current selection resolves to.
 */
package com.dorsavia.psrv.cli.cmd.common;

import com.dorsavia.fmk2.util.rest.HttpException;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.psrv.cli.MissingParameterException;
import com.dorsavia.psrv.cli.PsrvClient;
import com.dorsavia.psrv.cli.tool.Command;
import com.dorsavia.psrv.cli.tool.ParseContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class SelectionContext extends ParseContext
{
	private static final Log log = Logging.get(SelectionContext.class);


	/**
	 * Endpoint returning the JSON list of candidate objects, used for every search in this
	 * context.
	 */
	private final String url;

	public SelectionContext(Command cmd, ParseContext parent, String url)
	{
		super(cmd, parent);
		this.url = url;
	}

	public String getId()
	{
		String id = (String) getOption("id");
		if (id == null) {
			throw new MissingParameterException("Please specify ID");
		}
		return id;
	}

	/**
	 * Only a missing id option triggers the search, and strict decides whether several matches
	 * throw or yield the first one.
	 */
	public String getOrSearchId(boolean strict)
	{
		try {
			return getId();
		}
		catch (MissingParameterException noIdSupplied)
		{
			PsrvClient client = PsrvClient.get(command);
			Map instance = SearchTools.getObject(client, url, getPredicate(client), strict);
			return (String) instance.get("id");
		}
	}

	public Collection<String> searchIds(Predicate<Map> globalPredicate)
	{
		PsrvClient client = PsrvClient.get(command);
		// Objects must pass both the caller's global predicate and the option filters, and an
		// empty result throws instead of returning an empty collection.
		Map<String, Map> objects = SearchTools.listObjects(client, url, globalPredicate.and(getPredicate(client)));
		if (objects.isEmpty()) {
			throw new IllegalArgumentException("No objects found");
		}
		return objects.values().stream().map(obj -> (String) obj.get("id")).collect(Collectors.toSet());
	}

	@Override
	public String getPromptDetail()
	{
		// An explicit id is shown as is; otherwise the prompt shows the single match's id, "NOT
		// FOUND", or a count such as "3 MATCHES", and a failure shows its message.
		if (hasOption("id")) {
			return getId();
		}
		try {
			PsrvClient clt = PsrvClient.get(command);
			Map<String, Map> objs = SearchTools.listObjects(clt, url, getPredicate(clt, options));
			if (objs.isEmpty()) {
				return "NOT FOUND";
			}
			if (objs.size() == 1) {
				return (String) objs.values().iterator().next().get("id");
			}
			return "" + objs.size() + " MATCHES";
		}
		catch (HttpException e) {
			return e.getMessage();
		}
		catch (Exception e) {
			if (log.isDebugEnabled()) {
				log.debug(e);
			}
			return e.toString();
		}
	}

	public Predicate<Map> getPredicate(PsrvClient clt)
	{
		return getPredicate(clt, options);
	}

	/**
	 * Each non-null option adds a test, and the returned predicate requires all of them, so with
	 * no filtering options every object passes.
	 */
	public Predicate<Map> getPredicate(PsrvClient clt, Map<String, Object> options)
	{
		ArrayList<Predicate<Map>> all = new ArrayList<>();
		String id = (String) options.get("id");
		if (id != null) {
			all.add(fieldPredicate("id", id));
		}
		String module = (String) options.get("module");
		if (module != null) {
			all.add(m -> {
				Map mod = (Map) m.get("module");
				return mod != null && module.equals(mod.get("name"));
			});
		}
		String name = (String) options.get("name");
		if (name != null) {
			all.add(fieldPredicate("name", name));
		}
		String exceptName = (String) options.get("exceptName");
		if (exceptName != null) {
			all.add(fieldPredicate("name", exceptName).negate());
		}
		String packageId = (String) options.get("packageId");
		if (packageId != null) {
			all.add(m -> packageId.equals(m.get("packageId")));
		}
		String processId = (String) options.get("processId");
		if (processId != null) {
			all.add(m -> processId.equals(m.get("containerId")));
		}
		Predicate<Map> containerPred = __ -> true;
		String groupId = (String) options.get("groupId");
		if (groupId != null) {
			containerPred = containerPred.and(m -> groupId.equals(m.get("groupId")));
		}
		String processName = (String) options.get("processName");
		if (processName != null) {
			containerPred = containerPred.and(fieldPredicate("name", processName));
		}
		String exceptProcessName = (String) options.get("exceptProcessName");
		if (exceptProcessName != null) {
			containerPred = containerPred.and(fieldPredicate("name", exceptProcessName).negate());
		}
		// Process filters run on the process list, fetched once while the predicate is built. An
		// object is matched through its containerId, or through its own id when it is a process
		// itself, and is rejected if neither finds a process.
		if (groupId != null || processName != null || exceptProcessName != null) {
			Map<String, Map> processes = SearchTools.listProcesses(clt, null);
			Predicate<Map> processPredicate = containerPred;
			all.add(m -> {
				Map container = processes.get(m.get("containerId"));
				if (container == null) {
					container = processes.get(m.get("id"));
				}
				return container != null && processPredicate.test(container);
			});
		}
		return m -> {
			for (Predicate<Map> p : all) {
				if (!p.test(m)) {
					return false;
				}
			}
			return true;
		};
	}

	/**
	 * String.matches needs the whole value to match the regex, so "web.*" matches "web-1" but
	 * "web" does not, and a missing field is tested as an empty string.
	 */
	private static Predicate<Map> fieldPredicate(String field, String value)
	{
		return m -> ((String) m.getOrDefault(field, "")).matches(value);
	}

}
