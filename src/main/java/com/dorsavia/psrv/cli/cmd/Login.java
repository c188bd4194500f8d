/*
 * Implements "login": it clears the stored session token, posts login and password (asking for any
 * not given) to /api/login, asks the profile whether the session is now authenticated, and saves
 * the sessionToken cookie into the profile. selfExecute repeats this attempt until it succeeds or
 * the optional timeout runs out.
 */
package com.dorsavia.psrv.cli.cmd;

import com.dorsavia.fmk2.util.rest.HttpException;
import com.dorsavia.psrv.cli.PsrvClient;
import com.dorsavia.psrv.cli.PsrvProfile;
import com.dorsavia.psrv.cli.http.SimpleClient;
import com.dorsavia.psrv.cli.tool.Command;
import com.dorsavia.psrv.cli.tool.ConfigException;
import com.dorsavia.psrv.cli.tool.ParseContext;
import com.dorsavia.psrv.cli.tool.opt.SimpleOption;
import com.dorsavia.psrv.common.URLEncodeUtil;
import com.dorsavia.util.ParseUtils;

import java.io.IOException;
import java.net.HttpCookie;
import java.time.Instant;

public class Login extends Command {

	public Login() {
		super("login", false);
		setHelp("Log into PSRV in current profile");
		addArgument("login");
		addArgument("password");
		addOption(new SimpleOption("timeout")
				.setHelp("Specify the timeout before giving up. " + "(Default is to give up after the first failed attempt)"));
	}

	@Override
	protected void selfExecute(ParseContext context) throws Exception {
		String timeout = (String) context.getOption("timeout");
		// default deadline is now (i.e. don't retry)
		Instant limit = Instant.now();
		if (timeout != null)
			limit = limit.plusMillis(ParseUtils.parseDuration(timeout));
		Exception exception = null;
		do {
			try {
				doLogin(context);
				return;
			} catch (Exception e) {
				// A 403 response ends the loop at once instead of being retried.
				if (e instanceof HttpException && ((HttpException) e).getResponseCode() == 403)
					throw e;
				exception = e;
				// wait 1 second and retry
				Thread.sleep(1000);
			}
		} while (Instant.now().isBefore(limit));
		// if time is arrived, throw exception
		if (exception != null)
			throw exception;
	}

	private void doLogin(ParseContext context) throws IOException {
		PsrvClient client = (PsrvClient) parent;
		PsrvProfile profile = client.getProfile();
		profile.removeSessionToken();

		SimpleClient clt = client.newHttpClient();

		String login = context.getOrAsk(0, "login", false);
		String password = context.getOrAsk(1, "password", true);
		clt.post("/api/login", "login=" + URLEncodeUtil.encode("login", login) + "&password=" + URLEncodeUtil.encode("password", password));
		if (!profile.isLoggedIn(clt, getIOContext())) {
			throw new ConfigException("Invalid login/password");
		}

		// If no sessionToken cookie comes back, the profile keeps no token, since it was removed
		// at the start.
		for (HttpCookie cookie : clt.getCookies()) {
			if (cookie.getName().equals("sessionToken")) {
				profile.setSessionToken(cookie.getValue());
			}
		}

	}

}
