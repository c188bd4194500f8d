/*
 * Fetches a process's monitoring status from the environment API and prints the response text as
 * received.
 */
package com.dorsavia.psrv.cli.cmd.process;

import com.dorsavia.psrv.cli.PsrvClient;
import com.dorsavia.psrv.cli.annotations.cmd.ServerSafe;
import com.dorsavia.psrv.cli.http.SimpleClient;
import com.dorsavia.psrv.cli.tool.ParseContext;
import com.dorsavia.psrv.common.Urls;

@ServerSafe
public class Status extends AbstractProcessCommand {

	public Status() {
		super("status", false);
		setHelp("Get the process monitoring status");
	}
	
	@Override
	protected void executeOnId(String id, ParseContext context) throws Exception {
		SimpleClient clt = PsrvClient.get(this).newHttpClient();
		// The Urls.PROCESS_STATUS path is prefixed with "/api/env". Wait polls this same endpoint.
		String url = "/api/env" + Urls.PROCESS_STATUS(id);
		println(clt.getString(url));
	}

}
