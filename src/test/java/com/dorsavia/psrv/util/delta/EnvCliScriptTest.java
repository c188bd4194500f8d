/*
 * Checks the CLI script the server builds from an environment's recorded changes. Settings and a
 * calendar are changed over the REST API, and the script is fetched once for the whole history. It
 * is fetched again from a commit onwards, and that second script must list only the later setting
 * and the calendar removal.
 */
package com.dorsavia.psrv.util.delta;

import com.dorsavia.psrv.http.WebServerRule;

import com.dorsavia.psrv.util.Json;

import java.io.File;
import java.util.Map;

import org.eclipse.jgit.api.Git;

import org.junit.Rule;
import org.junit.Test;

import static org.junit.Assert.assertTrue;

public class EnvCliScriptTest {
	@Rule
	public WebServerRule server = new WebServerRule();

	/**
	 * Returns the script field of the endpoint's JSON answer. String.valueOf turns a missing field
	 * into the text null, so the assertions fail instead of throwing.
	 */
	private static String script(WebServerRule.Client admin, String query) throws Exception {
		Map<?, ?> res = Json.MAP.readValue(admin.ok(admin.post("/api/psrv-cli" + query, "{}")), Map.class);
		return String.valueOf(res.get("script"));
	}

	@Test
	public void scriptRecreatesTheEnvironmentChanges() throws Exception {
		WebServerRule.Client admin = server.admin();
		admin.ok(admin.method("PATCH", "/api/env/settings", "{\"xmx\":\"512m\",\"enableScheduling\":\"true\"}"));
		admin.ok(admin.post("/api/env/calendar/xml", "{\"data\":\"<calendar id=\\\"HOL\\\" name=\\\"Holidays\\\"/>\"}"));
		// from an empty environment: everything is created
		String script = script(admin, "");
		assertTrue(script, script.contains("\nenv settings xmx=512m enableScheduling=true\n")
				&& script.contains("env calendar add -xml << EOF\n<calendar id=\"HOL\" name=\"Holidays\"/>\nEOF"));

		// since a commit: only what changed after it
		String commit;
		// HEAD of the TEST environment's repository is resolved before the next two changes, so
		// that only those two fall after it.
		try (Git git = Git.open(new File(server.home, "environments/TEST"))) {
			commit = git.getRepository().resolve("HEAD").name();
		}
		admin.ok(admin.method("PATCH", "/api/env/settings", "{\"xmx\":\"1g\"}"));
		admin.ok(admin.method("DELETE", "/api/env/calendar/HOL", ""));
		script = script(admin, "?commit=" + commit);
		assertTrue(script, script.contains("\nenv settings xmx=1g\n") && script.contains("env calendar remove -id HOL\n") && !script.contains("enableScheduling"));
	}
}
