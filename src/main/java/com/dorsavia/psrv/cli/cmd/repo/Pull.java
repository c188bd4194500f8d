/*
 * Asks the server to pull its configured git repository. It posts with no body to the URL that
 * Urls.REPO_PULL builds for "repo" and prints nothing.
 */
package com.dorsavia.psrv.cli.cmd.repo;

import com.dorsavia.psrv.cli.PsrvClient;
import com.dorsavia.psrv.cli.annotations.cmd.ServerSafe;
import com.dorsavia.psrv.cli.http.SimpleClient;
import com.dorsavia.psrv.cli.tool.Command;
import com.dorsavia.psrv.cli.tool.ParseContext;
import com.dorsavia.psrv.common.Urls;

@ServerSafe
public class Pull extends Command {

	public Pull() {
		super("pull", false);
		setHelp("Pull the git repository set in the remote PSRV");
	}
	
	@Override
	protected void selfExecute(ParseContext context) throws Exception {
		SimpleClient clt = PsrvClient.get(this).newHttpClient();
		// The returned value is discarded.
		clt.post(Urls.REPO_PULL("repo"), null);
	}
}
