/*
 * Implements "logout": it calls /api/logout, prints any failure in red on stderr, removes the
 * stored session token in every case, and then fails if the profile still reports a logged-in
 * session.
 */
package com.dorsavia.psrv.cli.cmd;

import com.dorsavia.psrv.cli.PsrvClient;
import com.dorsavia.psrv.cli.PsrvProfile;
import com.dorsavia.psrv.cli.http.SimpleClient;
import com.dorsavia.psrv.cli.tool.Command;
import com.dorsavia.psrv.cli.tool.ParseContext;

public class Logout extends Command {

	public Logout() {
		super("logout", false);
		setHelp("Log out from PSRV in current profile");
	}

	@Override
	protected void selfExecute(ParseContext context) throws Exception {
		PsrvClient client = (PsrvClient) parent;
		PsrvProfile profile = client.getProfile();
		SimpleClient clt = client.newHttpClient();
		try {
			clt.get("/api/logout");
		} catch (Exception e) {
			getIOContext().getStdErr().println(addColor("\u001b[31m", e.toString()));
		} finally {
			profile.removeSessionToken();
		}
		// The finally block has already removed the local token, so this check sees the session
		// without it.
		if (profile.isLoggedIn(clt, getIOContext())) {
			throw new IllegalStateException("Should be logged out");
		}
	}

}
