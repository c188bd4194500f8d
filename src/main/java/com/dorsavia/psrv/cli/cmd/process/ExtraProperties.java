/*
 * Reads or updates a process's extra properties at its extraProperties URL: with arguments the
 * work goes to ConfigCommands and its result is printed, without arguments the current values are
 * fetched and printed.
 */
package com.dorsavia.psrv.cli.cmd.process;

import com.dorsavia.psrv.cli.PsrvClient;
import com.dorsavia.psrv.cli.annotations.cmd.ServerSafe;
import com.dorsavia.psrv.cli.cmd.ConfigCommands;
import com.dorsavia.psrv.cli.http.SimpleClient;
import com.dorsavia.psrv.cli.tool.ParseContext;
import com.dorsavia.psrv.common.Urls;

@ServerSafe
public class ExtraProperties extends AbstractProcessCommand {
	public ExtraProperties() {
		super("extraProperties", false);
		setHelp("Get/Set some extra process properties ");
		ConfigCommands.addOptions(this);
	}
	
	@Override
	protected void executeOnId(String id, ParseContext context) throws Exception {
		SimpleClient clt = PsrvClient.get(this).newHttpClient();
		String url = "/api/env" + Urls.PROCESS(id) + "/extraProperties";
		if (context.getArgumentCount() > 0) {
			println(ConfigCommands.execute(this, context, clt, url));
		} else {
			println(clt.get(url));
		}
	}
	
}
