/*
 * Defines the user "delete" subcommand, which sends an HTTP delete to the user URL that
 * Urls.ENV_USER builds from the userId argument.
 */
package com.dorsavia.psrv.cli.cmd.user;

import com.dorsavia.psrv.cli.PsrvClient;
import com.dorsavia.psrv.cli.annotations.cmd.ServerSafe;
import com.dorsavia.psrv.cli.http.SimpleClient;
import com.dorsavia.psrv.cli.tool.Command;
import com.dorsavia.psrv.cli.tool.ParseContext;
import com.dorsavia.psrv.common.Urls;

@ServerSafe
public class DeleteUser extends Command {
	public DeleteUser() {
		super("delete", false);
		addArgument("userId");
		setHelp("Delete a user");
	}

	@Override
	protected void selfExecute(ParseContext context) throws Exception {
		SimpleClient clt = PsrvClient.get(this).newHttpClient();
		clt.delete(Urls.ENV_USER(context.getArgument("userId")));
	}
}
