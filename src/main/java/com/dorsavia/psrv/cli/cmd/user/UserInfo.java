/*
 * Defines the user "info" subcommand, which fetches a user's record and prints each entry as "key:
 * value", so {email=a} prints "email: a". Entries appear in the iteration order of the map that
 * getJSON returns.
 */
package com.dorsavia.psrv.cli.cmd.user;

import com.dorsavia.psrv.cli.PsrvClient;
import com.dorsavia.psrv.cli.annotations.cmd.ServerSafe;
import com.dorsavia.psrv.cli.http.SimpleClient;
import com.dorsavia.psrv.cli.tool.Command;
import com.dorsavia.psrv.cli.tool.ParseContext;
import com.dorsavia.psrv.common.Urls;

import java.util.Map;

@ServerSafe
public class UserInfo extends Command {
	UserInfo() {
		super("info", false);
		addArgument("userId");
		setHelp("Get detailed user information");
	}

	@Override
	protected void selfExecute(ParseContext context) throws Exception {
		SimpleClient clt = PsrvClient.get(this).newHttpClient();
		Map<String, Object> map = clt.getJSON(Urls.ENV_USER(context.getArgument("userId")), Map.class);
		map.forEach((key, value) -> println(key + ": " + value));
	}
}
