/*
 * Defines the host "add" command: it takes one mandatory hostname argument and two boolean flags,
 * turns them into a map of strings and posts that map as JSON to the host quick-add endpoint.
 */
package com.dorsavia.psrv.cli.cmd.env.host;

import com.dorsavia.psrv.cli.PsrvClient;
import com.dorsavia.psrv.cli.annotations.cmd.ServerSafe;
import com.dorsavia.psrv.cli.http.SimpleClient;
import com.dorsavia.psrv.cli.tool.Command;
import com.dorsavia.psrv.cli.tool.InvalidUsageException;
import com.dorsavia.psrv.cli.tool.ParseContext;
import com.dorsavia.psrv.cli.tool.opt.BoolOption;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@ServerSafe
public class AddHost extends Command {
	AddHost(String name) {
		super(name, false);
		setHelp("Add new host");
		addOption(new BoolOption("noCheck").setHelp("Don't check that host is reachable."));
		addOption(new BoolOption("noDefaultNetwork").setHelp("Do not create the default host"));
		addArgument("hostname").setOptional(false);
	}

	@Override
	protected void selfExecute(ParseContext context) throws Exception {
		SimpleClient clt = PsrvClient.get(this).newHttpClient();
		List<String> args = context.getArguments();
		// Rejects an empty argument list with a usage error before args.get(0) is reached.
		if (args.size() < 1) throw new InvalidUsageException(this);
		String url = "/api/env/host/quickAdd";
		Map<String, String> data = new HashMap<>();
		// The check value is the inverse of noCheck, so leaving the flag off sends check=true.
		if (context.getBool("noCheck", false)) data.put("check", "false");
		else data.put("check", "true");
		// The boolean is stored as the text "true" or "false" because this map holds only strings.
		data.put("noDefaultNetwork", Boolean.toString(context.getBool("noDefaultNetwork", false)));
		data.put("hostname", args.get(0));
		clt.postJSON(url, data);
	}
}
