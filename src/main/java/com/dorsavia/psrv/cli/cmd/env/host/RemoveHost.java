/*
 * Implements host removal: it takes the host ID as its single argument and sends an HTTP DELETE to
 * that host's URL.
 */
package com.dorsavia.psrv.cli.cmd.env.host;

import com.dorsavia.psrv.cli.PsrvClient;
import com.dorsavia.psrv.cli.annotations.cmd.ServerSafe;
import com.dorsavia.psrv.cli.http.SimpleClient;
import com.dorsavia.psrv.cli.tool.Command;
import com.dorsavia.psrv.cli.tool.ParseContext;
import com.dorsavia.psrv.common.Urls;

@ServerSafe
public class RemoveHost extends Command {
	RemoveHost(String name) {
		super(name, false);
		addArgument("id");
		setHelp("Remove a host");
	}

	@Override
	protected void selfExecute(ParseContext context) throws Exception {
		SimpleClient clt = PsrvClient.get(this).newHttpClient();
		// The ID comes from this positional argument, not from an id option.
		String id = context.getArgument("id");
		String url = Urls.ENV_HOST(id);
		clt.delete(url);
	}
}
