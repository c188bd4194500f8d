/*
 * Builds a QA copy of the environment after adding a host, a super process, a user and a macro. It
 * then changes the current environment and asks the script endpoint for the commands that turn the
 * current environment into QA. The expected script removes what only the current environment has
 * and adds back what only QA has. It says nothing of what both share, such as host h1 and the Desk
 * process.
 */
package com.dorsavia.psrv.util.delta;

import com.dorsavia.psrv.http.WebServerRule;
import com.dorsavia.psrv.util.Json;

import java.util.Map;

import org.junit.Rule;
import org.junit.Test;

import static org.junit.Assert.assertTrue;

/**
 * The CLI script that turns the current environment into another one: hosts, users, macros and super processes.
 */
public class EnvToEnvCliTest {
	@Rule
	public WebServerRule server = new WebServerRule();

	@Test
	public void scriptTurnsTheCurrentEnvironmentIntoAnother() throws Exception {
		WebServerRule.Client admin = server.admin();
		admin.ok(admin.post("/api/env/host", "{\"id\":\"h1\",\"name\":\"loop\",\"route\":[{\"network\":\"lan\",\"address\":\"127.0.0.1\"}]}"));
		admin.ok(admin.post("/api/env/process", "{\"name\":\"Desk\",\"type\":\"SUPER_PROCESS\",\"hostId\":\"h1\"}"));
		admin.ok(admin.post("/api/env/user", "{\"login\":\"dan\",\"permissions\":[\"MONITOR\"],\"tmpPassword\":\"Start-123\"}"));
		admin.ok(admin.post("/api/env/macro", "{\"id\":\"m1\",\"script\":\"server settings\",\"requiredPermission\":\"CONFIG_PSRV\"}"));
		server.srv.envManager.copyEnv("QA", server.srv.getEnvironment(), false, true);
		// QA keeps the state above; the current one moves on
		admin.ok(admin.post("/api/env/host", "{\"id\":\"h2\",\"name\":\"extra\"}"));
		admin.ok(admin.post("/api/env/process", "{\"name\":\"Extra\",\"type\":\"SUPER_PROCESS\",\"hostId\":\"h2\"}"));
		admin.ok(admin.method("DELETE", "/api/env/user/dan", ""));
		admin.ok(admin.method("DELETE", "/api/env/macro/m1", ""));

		Map<?, ?> res = Json.MAP.readValue(admin.ok(admin.post("/api/psrv-cli?envName=QA", "{}")), Map.class);
		String script = String.valueOf(res.get("script"));
		assertTrue(script, script.contains("env host remove h2\n") && !script.contains("env host add h1"));
		assertTrue(script, script.contains("user add dan") && script.contains("env macro add"));
		// The Extra process is deleted by its numeric id, not by its name, and Desk, which both
		// environments have, must not appear.
		assertTrue(script, script.contains("\nprocess -id 2 delete\n") && !script.contains("Desk"));
	}
}
