/*
 * Defines the user "password" subcommand. It takes the old password and the new password twice,
 * all three positionally, and posts them as JSON to the settings password endpoint. The two new
 * values are not compared here; both are sent.
 */
package com.dorsavia.psrv.cli.cmd.user;

import com.dorsavia.psrv.cli.PsrvClient;
import com.dorsavia.psrv.cli.annotations.cmd.ServerSafe;
import com.dorsavia.psrv.cli.http.SimpleClient;
import com.dorsavia.psrv.cli.tool.Command;
import com.dorsavia.psrv.cli.tool.ParseContext;

import java.util.HashMap;
import java.util.Map;

@ServerSafe
public class Password extends Command {
	/**
	 * Default constructor
	 */
	Password() {
		super("password", false);
		addArgument("oldPassword");
		addArgument("newPassword");
		addArgument("newPassword2");
		setHelp("Change your own password (password needs to be input twice)");
	}

	@Override
	protected void selfExecute(ParseContext context) throws Exception {
		Map<String, Object> options = new HashMap<>();
		options.put("oldPassword", context.getArgument("oldPassword"));
		options.put("newPassword", context.getArgument("newPassword"));
		options.put("newPassword2", context.getArgument("newPassword2"));
		SimpleClient clt = PsrvClient.get(this).newHttpClient();
		clt.postJSON("/api/settings/password", options);
	}
}
