/*
 * Binds the shared user JSON upload behaviour to the /api/env/setUsers endpoint.
 */
package com.dorsavia.psrv.cli.cmd.user;

import com.dorsavia.psrv.cli.annotations.cmd.ServerSafe;

@ServerSafe
public class UserSetJSON extends AbstractUserSetJSON {
	public UserSetJSON() {
		super("/api/env/setUsers");
	}
}
