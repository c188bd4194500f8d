/*
 * Prints process descriptions as pretty-printed JSON. It fetches every process from the server
 * through SearchTools. It then keeps either the requested ids or, when no id is given, every
 * process whose type is not PLUGIN_CONTAINER. The requested ids are the arguments plus one id from
 * the parent selection when that selection has options set.
 */
package com.dorsavia.psrv.cli.cmd.process;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dorsavia.psrv.cli.PsrvClient;
import com.dorsavia.psrv.cli.annotations.cmd.ServerSafe;
import com.dorsavia.psrv.cli.cmd.common.SearchTools;
import com.dorsavia.psrv.cli.cmd.common.SelectionContext;
import com.dorsavia.psrv.cli.tool.Command;
import com.dorsavia.psrv.cli.tool.ParseContext;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@ServerSafe
public class Inspect extends Command {

	public Inspect() {
		super("inspect", false);
		addArgument("id").setOptional(true).setRepeatable(true); //$NON-NLS-1$
		setHelp("Inspect all processes in JSON Format"); //$NON-NLS-1$
	}
	
	@Override
	protected void selfExecute(ParseContext context) throws Exception {
		List<String> ids = context.getArguments();
		PsrvClient client = PsrvClient.get(this);
		SelectionContext ctx = context.findParent(SelectionContext.class);
		// When the parent process command was given selection options, the id returned by
		// getOrSearchId is appended to the argument list, so the output is filtered instead of
		// covering every process.
		if (!ctx.getOptions().isEmpty()) {
			String id = ctx.getOrSearchId(true);
			ids.add(id);
		}
		Map<String,Map> map = SearchTools.listProcesses(client, null);
		Map<String, Map> toPrint = filterProcesses(ids, map);
		ObjectMapper mapper = new ObjectMapper();
		println(mapper.writerWithDefaultPrettyPrinter().writeValueAsString(toPrint));
	}

	private Map<String, Map> filterProcesses(List<String> ids, Map<String, Map> map) {
		Map<String, Map> res = new HashMap<>();
		if (!ids.isEmpty()) {
			for (String id : ids) {
				// An unknown id only produces a warning and is left out, so the printed JSON can
				// be an empty object.
				Map<?, ?> ps = map.get(id);
				if (ps == null) {
					warn("Unknown process: " + id); //$NON-NLS-1$
				} else {
					res.put(id, ps);
				}
			}
		} else {
			map.forEach((id, ps) -> {
				Object type = ps.get("type");
				if (!"PLUGIN_CONTAINER".equals(type)) {
					res.put(id, ps);
				}
			});
		}
		return res;
	}
}
