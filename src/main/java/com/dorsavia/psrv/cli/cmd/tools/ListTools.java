/*
 * Defines the tools "list" subcommand, which fetches the archives of one named tool and prints the
 * server's response as JSON.
 */
package com.dorsavia.psrv.cli.cmd.tools;

import com.dorsavia.psrv.cli.PsrvClient;
import com.dorsavia.psrv.cli.annotations.cmd.ServerSafe;
import com.dorsavia.psrv.cli.http.SimpleClient;
import com.dorsavia.psrv.cli.tool.Command;
import com.dorsavia.psrv.cli.tool.ParseContext;

@ServerSafe
public class ListTools extends Command {
	/**
	 * Default constructor
	 */
	public ListTools() {
		super("list", false);
		setHelp("List available tool archives");
		addArgument("tool").setOptional(false);
	}

	@Override
	protected void selfExecute(ParseContext context) throws Exception {
		SimpleClient clt = PsrvClient.get(this).newHttpClient();
		// The tool name becomes the last path segment as given, so "jdk" requests
		// /api/tools/archive/list/jdk.
		String tool = context.getArgument("tool");
		printJSON(clt.get("/api/tools/archive/list/" + tool));
	}
}
