/*
 * Binds the shared user list behaviour to the /api/env/user endpoint.
 */
package com.dorsavia.psrv.cli.cmd.user;

import com.dorsavia.psrv.cli.annotations.cmd.ServerSafe;

@ServerSafe
public class ListUsers extends AbstractListUsers {
	/**
	 * Default constructor
	 */
	ListUsers() {
		super("/api/env/user");
		setHelp("List PSRV users");
	}
}
