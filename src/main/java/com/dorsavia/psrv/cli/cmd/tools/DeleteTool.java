/*
 * Defines the tools "delete" subcommand, which removes one tool archive on the server. It sends
 * the tool name, system and version as delete parameters to the archive endpoint. The constructor
 * registers one required argument and two options, and execution checks both options before
 * building the request.
 */
package com.dorsavia.psrv.cli.cmd.tools;

import com.dorsavia.psrv.cli.PsrvClient;
import com.dorsavia.psrv.cli.annotations.cmd.ServerSafe;
import com.dorsavia.psrv.cli.http.SimpleClient;
import com.dorsavia.psrv.cli.tool.Command;
import com.dorsavia.psrv.cli.tool.InvalidUsageException;
import com.dorsavia.psrv.cli.tool.ParseContext;
import com.dorsavia.psrv.cli.tool.opt.SimpleOption;

import java.util.Hashtable;

@ServerSafe
public class DeleteTool extends Command {
	/**
	 * Default constructor
	 */
	public DeleteTool() {
		super("delete", false);
		setHelp("Delete a tool archive");
		addArgument("tool").setOptional(false);
		addOption(new SimpleOption("system").setHelp("linux-x64, windows-x64, ..."));
		addOption(new SimpleOption("version").setHelp("the version to delete"));
	}

	@Override
	protected void selfExecute(ParseContext context) throws Exception {
		SimpleClient clt = PsrvClient.get(this).newHttpClient();
		// Both options are declared as plain options, so their presence is enforced here at run
		// time. If either one is missing, InvalidUsageException is thrown before any request is
		// sent.
		if (!context.hasOption("system") || !context.hasOption("version")) {
			throw new InvalidUsageException(this, "It is mandatory to pass -system and -version options");
		}
		Hashtable<String, String> data = new Hashtable<>();
		data.put("tool", context.getArgument(0));
		data.put("system", (String) context.getOption("system"));
		data.put("version", (String) context.getOption("version"));
		clt.delete("/api/tools/archive", data);
	}
}
