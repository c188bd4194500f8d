/*
 * Defines the user "add" subcommand. It copies the parsed options into a request map and adds the
 * login, plus the temporary password when given positionally. It then turns -grant into a
 * permissions string and runs the password and authentication checks before posting the map as
 * JSON to the user endpoint. checkAuthenticationCoherence is public static and the edit command
 * uses it as well.
 */
package com.dorsavia.psrv.cli.cmd.user;

import com.dorsavia.psrv.cli.PsrvClient;
import com.dorsavia.psrv.cli.annotations.cmd.ServerSafe;
import com.dorsavia.psrv.cli.tool.Command;
import com.dorsavia.psrv.cli.tool.ParseContext;
import com.dorsavia.psrv.cli.tool.opt.BoolOption;
import com.dorsavia.psrv.cli.tool.opt.ListOption;
import com.dorsavia.psrv.cli.tool.opt.SimpleOption;
import com.dorsavia.psrv.common.Authentication;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

@ServerSafe
public class AddUser extends Command {
	/**
	 * Default constructor
	 */
	AddUser() {
		super("add", false);
		addArgument("login");
		addArgument("tmpPassword").setOptional(true);
		addOption(new SimpleOption("firstName"));
		addOption(new SimpleOption("lastName"));
		addOption(new SimpleOption("tmpPassword"));
		addOption(new SimpleOption("email"));
		addOption(new SimpleOption("hash"));
		addOption(new SimpleOption("salt"));
		addOption(new SimpleOption("locked").setHelp("Syntax: -locked {true|false}"));
		addOption(new SimpleOption("authorizedProcessesRegex"));
		addOption(new BoolOption("superUser"));
		addOption(new ListOption("grant", "permission").setHelp("Grant permission (can be repeated). Available permissions: INSTALL, START_STOP, CONFIGURE, CONFIG_PSRV, ADMIN"));
		addOption(new SimpleOption("permissions").setHelp("Set permission list (alternative to -grant and -revoke)"));
		addOption(new SimpleOption("authentication").setHelp(
				"Set user specific authentication type. Available authentication types are NATIVE and LDAP. "
						+ "An empty value will select NATIVE or LDAP whether the LDAP authentication is disabled or not."));
		setHelp("Add a new user");
	}

	@Override
	protected void selfExecute(ParseContext context) throws Exception {
		// The options are copied so that the puts below do not change the context's own map.
		Map<String, Object> options = new HashMap<>(context.getOptions());
		String login = context.getArgument("login");
		options.put("login", login);
		// A null user means there are no stored permissions, so the -grant values alone form the
		// list. Giving -permissions together with -grant is rejected inside this call.
		EditUser.injectPermissions(options, null);
		// A second positional argument overrides any -tmpPassword option value.
		if (context.getArgumentCount() > 1) {
			options.put("tmpPassword", context.getArgument("tmpPassword"));
		}

		checkPasswordCoherence(options);
		checkAuthenticationCoherence(login, options);

		PsrvClient.get(this).newHttpClient().postJSON("/api/env/user", options);
	}

	/**
	 * Hash and salt must come together, so one without the other is rejected. When both are
	 * present, a non-null tmpPassword is rejected as well. When neither is present, nothing is
	 * checked.
	 */
	private static void checkPasswordCoherence(Map<String, Object> options) {
		if (options.containsKey("hash") != options.containsKey("salt")) {
			throw new IllegalArgumentException("hash and salt are required");
		} else if (options.containsKey("hash") || options.containsKey("salt")) {
			if (options.get("tmpPassword") != null) {
				throw new IllegalArgumentException("hash and salt can't be defined at the same time as tmpPassword");
			}
		}
	}

	/**
	 * Does nothing when no authentication is given. Rejects any authentication on 'admin'.
	 * Otherwise stores the value uppercased and checks it against Authentication; an empty value
	 * is passed on unchecked to select the default.
	 */
	public static void checkAuthenticationCoherence(String id, Map<String, Object> options) {
		Object authentication = options.get("authentication");
		if (authentication == null) {
			return;
		}
		if ("admin".equals(id)) {
			throw new IllegalArgumentException("authentication can't be set on 'admin' user.");
		}
		// Throws IllegalArgumentException if the authentication is not in
		// the Authentication enumeration.
		String authenticationStr = authentication.toString().toUpperCase();
		// The uppercased value replaces the original in the map, so "ldap" is sent as "LDAP".
		options.put("authentication", authenticationStr);
		// An empty string is stored as is and skips validation.
		if (authenticationStr.isEmpty()) {
			return;
		}
		try {
			Authentication.valueOf(authenticationStr);
		} catch (IllegalArgumentException e) {
			// For an unknown value such as "KERBEROS", the message lists every Authentication
			// constant next to the value that was given.
			throw new IllegalArgumentException("Allowed authentication types are " + Arrays.toString(Authentication.values()) + ", '" + authenticationStr + "' given.");
		}
	}
}
