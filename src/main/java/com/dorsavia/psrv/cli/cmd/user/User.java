/*
 * Groups the user subcommands under an interactive "user" command. They are registered in the
 * order list, info, show, add, edit, delete, password, json.
 */
package com.dorsavia.psrv.cli.cmd.user;

import com.dorsavia.psrv.cli.annotations.cmd.ServerSafe;
import com.dorsavia.psrv.cli.tool.Command;

@ServerSafe
public class User extends Command {
	/**
	 * Default constructor
	 */
	public User() {
		super("user", true);
		setHelp("Manage users");
		allowInteractive = true;
		addCommand(new ListUsers());
		addCommand(new UserInfo());
		addCommand(new ShowUser());
		addCommand(new AddUser());
		addCommand(new EditUser());
		addCommand(new DeleteUser());
		addCommand(new Password());
		addCommand(new UserSetJSON());
	}
}
