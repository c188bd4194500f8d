/*
 * Implements "status": when not running on the server it lists the profile directories under the
 * client root and marks the current one. It then prints the configured host and, from
 * /api/getStatus, the server and CLI versions, boot state, problems, and the session's user and
 * granted permissions, followed by /api/settings and the distribution from /api/envInfo. Any
 * failure while fetching or reading these replies becomes one "not reachable" message.
 */
package com.dorsavia.psrv.cli.cmd;

import com.dorsavia.psrv.cli.PsrvClient;
import com.dorsavia.psrv.cli.PsrvProfile;
import com.dorsavia.psrv.cli.annotations.cmd.ServerSafe;
import com.dorsavia.psrv.cli.http.SimpleClient;
import com.dorsavia.psrv.cli.tool.Command;
import com.dorsavia.psrv.cli.tool.ParseContext;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

@ServerSafe
public class Status extends Command {

	public Status() {
		super("status", false);
		setHelp("Get Psrv status (Up/Down, logged in user, current environment)");
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void selfExecute(ParseContext context) throws Exception {
		PsrvClient client = PsrvClient.get(this);
		SimpleClient clt = client.newHttpClient();
		if (!PsrvClient.get(this).isRunningOnServer()) {
			String currentProfile = client.getProfileName();
			println("Psrv-cli available profiles: ");
			try (Stream<Path> list = Files.list(client.getRoot().toPath())) {
				list.filter(path -> path.toFile().isDirectory()).forEach((path) -> {
					String profile = path.getFileName().toString();
					println("  " + profile + (currentProfile != null && currentProfile.equals(profile) ? " [currently used]" : ""));
				});
			}
		}
		// With no host configured nothing is requested and the command stops here.
		String host = client.getProfile().getHost(false);
		if (host == null) {
			println("No host is configured!");
			return;
		}
		println("Psrv host: " + host);
		try {
			Map<?, ?> appStatus = clt.getJSON("/api/getStatus", Map.class);
			println("PSRV version: " + appStatus.get("psrvVersion"));
			println("CLI version: " + PsrvProfile.getVersion());
			// The casts below expect booleans for flags, a Long startTime and a list of maps for
			// problems; a missing or differently typed field throws into the catch, after whatever
			// was already printed.
			Map<?, ?> session = (Map<?, ?>) appStatus.get("session");
			if (!(Boolean) session.get("isLoggedIn")) {
				println("You are not logged in!");
				return;
			}
			Map<?, ?> boot = (Map<?, ?>) appStatus.get("boot");
			println("Psrv status: " + ((Boolean) (boot.get("up")) ? "up" : "down"));
			Long startTime = (Long) boot.get("startTime");
			// A startTime of 0 skips the "since" line.
			if (startTime != 0) {
				printf("  since: %d (%s)\n", startTime, new Date(startTime));
			}
			printf("  runId: %s\n", boot.get("runId"));

			List<Map<?, ?>> problems = (List<Map<?, ?>>) boot.get("problems");
			if (problems.size() != 0)
				for (Map<?, ?> problem : problems)
					println("  Problem: " + problem.get("id"));

			println("Logged user: " + session.get("user"));
			println("  Superuser: " + ((Boolean) (session.get("superUser")) ? "yes" : "no"));
			Map<String, Boolean> permissions = (Map<String, Boolean>) session.get("permissions");
			StringBuilder permString = new StringBuilder();
			// Only permissions whose value is true are listed, each followed by a space.
			for (Map.Entry<String, Boolean> permission : permissions.entrySet()) {
				if (permission.getValue())
					permString.append(permission.getKey()).append(" ");
			}
			println("  Permissions: " + permString);
			println("Psrv settings: ");
			Map<String, Object> settings = clt.getJSON("/api/settings", Map.class);

			settings.forEach((key, value) -> println("  " + key + ": " + value));

			Map<?, ?> env = clt.getJSON("/api/envInfo", Map.class);
			String dist = getDist(env);
			println("Distribution: " + dist);

		} catch (Exception e) {
			println("Psrv host is not reachable or fully started!");
		}
	}

	/**
	 * Returns "none" when env has no distInfo, otherwise the id and version joined by a hyphen, so
	 * id "std" and version "3.2" give "std-3.2".
	 */
	private String getDist(Map<?, ?> env) {
		Map<?, ?> distInfo = (Map<?, ?>) env.get("distInfo");
		if (distInfo == null)
			return "none";
		return distInfo.get("distributionId") + "-" + distInfo.get("version");
	}

}
