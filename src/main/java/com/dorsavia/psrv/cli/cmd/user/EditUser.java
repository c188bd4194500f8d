/*
 * Defines the user "edit" subcommand as a read-modify-write. It fetches the user's current JSON
 * and applies any -clear resets. It then turns -grant and -revoke into a permissions string based
 * on the stored permissions, validates authentication, overlays the remaining options and posts
 * the whole map back to the same URL. The add command also uses injectPermissions.
 */
package com.dorsavia.psrv.cli.cmd.user;

import com.dorsavia.psrv.cli.PsrvClient;
import com.dorsavia.psrv.cli.annotations.cmd.ServerSafe;
import com.dorsavia.psrv.cli.http.SimpleClient;
import com.dorsavia.psrv.cli.tool.Command;
import com.dorsavia.psrv.cli.tool.ParseContext;
import com.dorsavia.psrv.cli.tool.opt.BoolOption;
import com.dorsavia.psrv.cli.tool.opt.ListOption;
import com.dorsavia.psrv.cli.tool.opt.SimpleOption;
import com.dorsavia.psrv.common.Urls;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@ServerSafe
public class EditUser extends Command {
	/**
	 * Default constructor
	 */
	EditUser() {
		super("edit", false);
		addArgument("id");
		addOption(new SimpleOption("firstName"));
		addOption(new SimpleOption("lastName"));
		addOption(new SimpleOption("tmpPassword"));
		addOption(new SimpleOption("email"));
		addOption(new SimpleOption("hash"));
		addOption(new SimpleOption("salt"));
		addOption(new SimpleOption("locked").setHelp("Syntax: -locked {true|false}"));
		addOption(new BoolOption("superUser").setHelp("Syntax: -superUser[=false]"));
		addOption(new SimpleOption("authorizedProcessesRegex"));
		addOption(new SimpleOption("permissions").setHelp("Set permission list (alternative to -grant and -revoke)"));
		addOption(new ListOption("grant", "permission").setHelp("Grant permission (can be repeated). Available permissions: INSTALL, START_STOP, CONFIGURE, CONFIG_PSRV, ADMIN"));
		addOption(new ListOption("revoke", "permission").setHelp("Revoke permission (can be repeated)."));
		addOption(
				new ListOption("clear", "attribute")
				.setHelp("Clear a user attribute (can be repeated). User field can be email, superUser, permissions."));

		addOption(new SimpleOption("authentication").setHelp(
				"Set user specific authentication permission " + "(empty to use platform authentication). Available authentications: NATIVE, LDAP"));
		setHelp("Edit an existing user");
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void selfExecute(ParseContext context) throws Exception {
		SimpleClient clt = PsrvClient.get(this).newHttpClient();
		Map<String, Object> options = new HashMap<>(context.getOptions());
		// -clear is taken out of the options so that putAll does not copy it onto the user map.
		List<String> clearOption = (List<String>) options.remove("clear");
		String userId = context.getArgument("id");
		String userUrl = Urls.ENV_USER(userId);
		Map<String, Object> user = clt.getJSON(userUrl, Map.class);
		if (clearOption != null) {
			for (String attribute : clearOption) {
				// superUser and locked are reset to false. Any other attribute name, known or not,
				// is set to an empty string.
				if ("superUser".equals(attribute) || "locked".equals(attribute)) {
					user.put(attribute, false);
				} else {
					// Clear simple String value
					user.put(attribute, "");
				}
			}
		}
		injectPermissions(options, user);

		AddUser.checkAuthenticationCoherence(userId, options);

		// putAll runs last, so explicit options override cleared values: "-clear email -email x"
		// leaves email as x.
		user.putAll(options);
		clt.postJSON(userUrl, user);
	}

	@SuppressWarnings("unchecked")
	static void injectPermissions(Map<String, Object> options, Map<String, Object> user) {
		List<String> granted = (List<String>) options.remove("grant");
		List<String> revoked = (List<String>) options.remove("revoke");
		if ((granted != null) || (revoked != null)) {
			if (options.containsKey("permissions")) {
				throw new IllegalArgumentException("Option -permissions exclusive with -grant and -revoke");
			}
			String perms = (user == null) ? null : (String) user.get("permissions");
			options.put("permissions", PermissionManager.recompute(perms, granted, revoked));
		}
	}
}
