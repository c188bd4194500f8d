/*
 * Fetches the process monitoring tree from /api/monitor/tree and prints the response text as
 * received.
 */
package com.dorsavia.psrv.cli.cmd.process;

import com.dorsavia.psrv.cli.PsrvClient;
import com.dorsavia.psrv.cli.annotations.cmd.ServerSafe;
import com.dorsavia.psrv.cli.http.SimpleClient;
import com.dorsavia.psrv.cli.tool.Command;
import com.dorsavia.psrv.cli.tool.ParseContext;
import com.dorsavia.psrv.cli.tool.opt.SimpleOption;
import com.dorsavia.psrv.common.URLEncodeUtil;

@ServerSafe
public class MonitorTree  extends Command {
	public MonitorTree() {
		super("monitorTree", false);
		setHelp("Get the process monitoring tree data");
		addOption("-s", new SimpleOption("scope").setHelp("Restrict the request to a given subset of data"));
	}

	@Override
	protected void selfExecute(ParseContext context) throws Exception {
		SimpleClient clt = PsrvClient.get(this).newHttpClient();
		String url = "/api/monitor/tree";
		String scope = (String) context.getOption("scope", null);
		if (scope != null) {
			// The scope value is URL-encoded and added as the only query parameter. Without -s,
			// the bare path is requested.
			url += "?scope=" + URLEncodeUtil.encode("scope", scope);
		}
		println(clt.getString(url));
	}
}
