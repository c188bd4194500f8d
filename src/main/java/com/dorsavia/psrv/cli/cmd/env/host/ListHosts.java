/*
 * Implements host "list": it fetches every host as a JSON list of maps and prints each host's
 * name, optionally followed by all of its fields.
 */
package com.dorsavia.psrv.cli.cmd.env.host;

import com.dorsavia.psrv.cli.PsrvClient;
import com.dorsavia.psrv.cli.annotations.cmd.ServerSafe;
import com.dorsavia.psrv.cli.http.SimpleClient;
import com.dorsavia.psrv.cli.tool.Command;
import com.dorsavia.psrv.cli.tool.ParseContext;
import com.dorsavia.psrv.cli.tool.opt.BoolOption;

import java.util.List;
import java.util.Map;

@ServerSafe
public class ListHosts extends Command {
	ListHosts() {
		super("list", false);
		addOption(new BoolOption("detailed"));
		setHelp("List hosts");
	}

	@Override
	protected void selfExecute(ParseContext context) throws Exception {
		SimpleClient clt = PsrvClient.get(this).newHttpClient();
		// The raw List.class response is used as a list of string-keyed maps, one map per host.
		List<Map<String, Object>> hostsList = clt.getJSON("/api/env/host", List.class);
		for (Map<String, Object> map : hostsList) {
			println(map.get("name"));
			// When detailed is set, each field is printed under the name with a four-space indent,
			// for example "    name: web1".
			if (context.getOption("detailed") != null && (Boolean)context.getOption("detailed")) {
				map.forEach((key, value) -> println("    " + key + ": " + value));
			}
		}
	}
}
