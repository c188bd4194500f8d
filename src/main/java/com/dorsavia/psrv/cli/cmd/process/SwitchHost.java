/*
 * Changes the host a process is assigned to. It posts to a URL built from the process id and the
 * required hostname argument, then prints the server's result.
 */
package com.dorsavia.psrv.cli.cmd.process;

import com.dorsavia.psrv.cli.PsrvClient;
import com.dorsavia.psrv.cli.annotations.cmd.ServerSafe;
import com.dorsavia.psrv.cli.http.SimpleClient;
import com.dorsavia.psrv.cli.tool.Argument;
import com.dorsavia.psrv.cli.tool.ParseContext;
import com.dorsavia.psrv.common.Urls;

import java.util.HashMap;
import java.util.Map;

@ServerSafe
public class SwitchHost extends AbstractProcessCommand {

	/**
	 * Kept so executeOnId can read the parsed hostname from the context.
	 */
	final Argument hostname;
	
	/**
	 * Package-private, so only code in this package can create the command.
	 */
	SwitchHost() {
		super("host", false);
		setHelp("Change the host of a process");
		hostname = addArgument("hostname").setOptional(false);
	}

	@Override
	protected void executeOnId(String id, ParseContext context) throws Exception {
		SimpleClient clt = PsrvClient.get(this).newHttpClient();
		String host = hostname.get(context);
		String url = "/api/env" + Urls.PROCESS_UPDATE_HOST(id, host);
		// An empty JSON body is sent, since both the id and the host are encoded in the URL.
		Map data = new HashMap<>();
		Object res = clt.postJSON(url, data);
		println(res);
	}
}
