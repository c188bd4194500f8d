/*
 * Posts a logger change to one process, building a URL under the process path that ends in
 * addLoggers or removeLoggers and carries an optional level and the comma-joined logger arguments
 * as query parameters.
 */
package com.dorsavia.psrv.cli.cmd.process;

import com.dorsavia.psrv.cli.PsrvClient;
import com.dorsavia.psrv.cli.annotations.cmd.ServerSafe;
import com.dorsavia.psrv.cli.http.SimpleClient;
import com.dorsavia.psrv.cli.tool.ParseContext;
import com.dorsavia.psrv.cli.tool.opt.BoolOption;
import com.dorsavia.psrv.cli.tool.opt.SimpleOption;
import com.dorsavia.psrv.common.Urls;

@ServerSafe
public class AddRemoveLog extends AbstractProcessCommand {
	public AddRemoveLog() {
		super("log", false);
		addArgument("logger").setOptional(true).setRepeatable(true);
		addOption(new BoolOption("remove").setHelp("Remove logger(s) instead of add"));
		addOption(new SimpleOption("level").setHelp("Set log level: DEBUG (default), TRACE, INFO, WARN, ERROR, FATAL"));
		setHelp("Add or remove debug logger(s).");
	}
	
	@Override
	protected void executeOnId(String id, ParseContext context) throws Exception {
		SimpleClient clt = PsrvClient.get(this).newHttpClient();
		String url = "/api/env" + Urls.PROCESS(id);
		if (context.getBool("remove", false)) {
			url += "/removeLoggers?";
		} else {
			url += "/addLoggers?";
		}
		String level = (String) context.getOption("level");
		if (level != null) {
			// Only upper-case letters pass, so the level goes into the query string as is; e.g.
			// WARN passes, while warn or W-1 throws before any request is sent.
			if (!level.matches("[A-Z]+")) {
				throw new IllegalArgumentException("Invalid log level");
			}
			url += "level=" + level + "&";
		}
		// With loggers a and b the URL ends loggers=a,b; with no logger arguments it ends in an
		// empty loggers= parameter.
		url += "loggers=" + String.join(",", context.getArguments());
		clt.post(url, null);
	}

}
