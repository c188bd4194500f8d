/*
 * Lists processes known to the server, fetched through SearchTools as a map from id to attribute
 * map. Named ids are printed in argument order, with a warning for each unknown one. With no ids,
 * every process whose type does not contain PLUGIN is printed.
 */
package com.dorsavia.psrv.cli.cmd.process;

import com.dorsavia.psrv.cli.PsrvClient;
import com.dorsavia.psrv.cli.annotations.cmd.ServerSafe;
import com.dorsavia.psrv.cli.cmd.common.SearchTools;
import com.dorsavia.psrv.cli.tool.Command;
import com.dorsavia.psrv.cli.tool.ParseContext;
import com.dorsavia.psrv.cli.tool.opt.BoolOption;
import com.dorsavia.psrv.cli.tool.opt.SimpleOption;

import java.util.List;
import java.util.Map;

@ServerSafe
public class ListProcess extends Command {
	public ListProcess() {
		super("list", false); //$NON-NLS-1$
		addArgument("id").setOptional(true).setRepeatable(true); //$NON-NLS-1$
		addOption("-l", new BoolOption("long").setHelp("Display detailed information")); //$NON-NLS-1$ //$NON-NLS-2$
		addOption(new SimpleOption("format").setHelp("Choose which attributes to print, e.g. '${id} ${name} ${port}'")); //$NON-NLS-1$ //$NON-NLS-2$
		setHelp("List processes"); //$NON-NLS-1$
	}

	@Override
	protected void selfExecute(ParseContext context) throws Exception {
		List<String> ids = context.getArguments();
		Map<String,Map> map = SearchTools.listProcesses(PsrvClient.get(this), null);
		boolean longOutput = context.getBool("long", false); //$NON-NLS-1$
		String format = (String) context.getOption("format"); //$NON-NLS-1$
		if (!ids.isEmpty()) {
			for (String id : ids) {
				Map ps = map.get(id);
				if (ps == null) {
					warn("Unknown process: " + id); //$NON-NLS-1$
				} else {
					logProcess(ps, longOutput, format);
				}
			}
		} else {
			map.values().stream().filter(p -> acceptType(p)).forEach(ps -> logProcess(ps, longOutput, format));
		}
	}

	/**
	 * The match ignores case, so any type containing plugin, such as PLUGIN_CONTAINER, is hidden
	 * from the default listing. Explicitly named ids never pass through this filter.
	 */
	private boolean acceptType(Map p) {
		String type = (String) p.get("type");
		return !type.toUpperCase().contains("PLUGIN");
	}

	private void logProcess(Map ps, boolean longOutput, String format) {
		if (format != null) {
			println(new MapVariableResolver(ps).evaluate(format));
		} else if (longOutput) {
			// The long form pads the id on the right to 16 characters before the name, e.g. "p1"
			// followed by 14 spaces, then ": DB-BROKER".
			printf("%-16s: %s\n", ps.get("id"), ps.get("name")); //$NON-NLS-1$ //$NON-NLS-2$
		} else {
			println(ps.get("id")); //$NON-NLS-1$
		}
	}
}
