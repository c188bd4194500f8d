/*
 * Defines the "set" process command. For a given id it builds the process's env URL. It then
 * either hands the parsed options to ConfigCommands to change that resource or, for a read-only
 * action, prints the GET result as JSON.
 */
package com.dorsavia.psrv.cli.cmd.process;

import com.dorsavia.psrv.cli.PsrvClient;
import com.dorsavia.psrv.cli.annotations.cmd.ServerSafe;
import com.dorsavia.psrv.cli.cmd.ConfigCommands;
import com.dorsavia.psrv.cli.http.SimpleClient;
import com.dorsavia.psrv.cli.tool.ParseContext;
import com.dorsavia.psrv.common.Urls;

/**
 * Applies the shared config options to "/api/env" plus the process path, once for each selected
 * id.
 */
@ServerSafe
public class Set extends AbstractProcessCommand {

	public Set() {
		super("set", false);  //$NON-NLS-1$
		setHelp("Set some process attributes (port, name, etc.)");  //$NON-NLS-1$
		// Registers the shared option set; the parsed context is later passed back to
		// ConfigCommands.
		ConfigCommands.addOptions(this);
	}

	@Override
	protected void executeOnId(String id, ParseContext context) throws Exception {
		SimpleClient clt = PsrvClient.get(this).newHttpClient();
		String url = "/api/env" + Urls.PROCESS(id);
		// Read-only actions never call execute; they only fetch and print.
		if (!ConfigCommands.isReadOnlyAction(context)) ConfigCommands.execute(this, context, clt, url);
		else printJSON(clt.get(url));
	}
}
