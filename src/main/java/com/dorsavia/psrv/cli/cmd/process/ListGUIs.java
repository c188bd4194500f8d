/*
 * Lists GUI processes connected to the server by fetching /api/listGUIs as a list of maps and
 * printing it. With --json the whole list is printed as JSON. Otherwise logProcess prints each
 * entry as a format template, as its full map, or as just its id.
 */
package com.dorsavia.psrv.cli.cmd.process;

import com.dorsavia.psrv.cli.PsrvClient;
import com.dorsavia.psrv.cli.annotations.cmd.ServerSafe;
import com.dorsavia.psrv.cli.http.SimpleClient;
import com.dorsavia.psrv.cli.tool.Command;
import com.dorsavia.psrv.cli.tool.ParseContext;
import com.dorsavia.psrv.cli.tool.opt.BoolOption;
import com.dorsavia.psrv.cli.tool.opt.SimpleOption;

import java.util.List;
import java.util.Map;

@ServerSafe
public class ListGUIs extends Command {

	public ListGUIs() {
		super("listGUIs", false);  //$NON-NLS-1$
		addOption("--json", new BoolOption("json").setHelp("Print results in JSON")); //$NON-NLS-1$ //$NON-NLS-2$
		addOption("-l", new BoolOption("long").setHelp("Print detailed information")); //$NON-NLS-1$ //$NON-NLS-2$
		addOption(new SimpleOption("format").setHelp("Choose which attributes to print, e.g. '${id} ${name} ${port}'")); //$NON-NLS-1$ //$NON-NLS-2$
		setHelp("List connected GUI processes"); //$NON-NLS-1$
	}
	
	@Override
	protected void selfExecute(ParseContext context) throws Exception {
		SimpleClient clt = PsrvClient.get(this).newHttpClient();
		List<Map<String,Object>> data = clt.getList("/api/listGUIs"); //$NON-NLS-1$
		boolean json = context.getBool("json", false); //$NON-NLS-1$
		// --json takes precedence, so -l and --format are ignored when it is set.
		if (json) {
			printJSON(data);
		} else {
			boolean longOutput = context.getBool("long", false); //$NON-NLS-1$
			String format = (String) context.getOption("format"); //$NON-NLS-1$
			data.forEach(ps -> logProcess(ps, longOutput, format));
		}
	}

	private void logProcess(Map<String,Object> ps, boolean longOutput, String format) {
		// A format string takes precedence over -l. Each ${key} in the template is filled from the
		// entry's map by MapVariableResolver, so '${id} ${port}' prints those two values.
		if (format != null) {
			println(new MapVariableResolver(ps).evaluate(format));
		} else if (longOutput) {
			println(ps);
		} else {
			println(ps.get("id")); //$NON-NLS-1$
		}
	}

}
