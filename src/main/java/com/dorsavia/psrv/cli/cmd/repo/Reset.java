/*
 * Asks the server to reset its git repository. It posts with no body to the URL that
 * Urls.REPO_RESET builds for "repo" and prints nothing.
 */
package com.dorsavia.psrv.cli.cmd.repo;

import com.dorsavia.psrv.cli.PsrvClient;
import com.dorsavia.psrv.cli.annotations.cmd.ServerSafe;
import com.dorsavia.psrv.cli.http.SimpleClient;
import com.dorsavia.psrv.cli.tool.Command;
import com.dorsavia.psrv.cli.tool.ParseContext;
import com.dorsavia.psrv.common.Urls;

@ServerSafe
public class Reset extends Command {

	public Reset() {
		super("reset", false);
		setHelp("Reset the git repository. Drop all changes and pull from remote");
	}
	
	@Override
	protected void selfExecute(ParseContext context) throws Exception {
		SimpleClient clt = PsrvClient.get(this).newHttpClient();
		// The returned value is discarded.
		clt.post(Urls.REPO_RESET("repo"), null);
	}
}
