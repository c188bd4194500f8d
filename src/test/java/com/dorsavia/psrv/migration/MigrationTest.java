/*
 * Builds homes in an old layout and checks that starting a server migrates them. The first test
 * starts a current server and adds data through the environment and the web API, then stops it and
 * rewrites version markers in its XML files back to older values. The second test lays out an old
 * repo/modules tree by hand before the first start. After the start, the tests read migrated
 * values and check the git commit messages written to the environment and repository folders. The
 * boot field holds whichever server is running so that @After can dispose it.
 */
package com.dorsavia.psrv.migration;

import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.util.Configs;
import com.dorsavia.psrv.ProcessServer;
import com.dorsavia.psrv.PsrvBoot;
import com.dorsavia.psrv.Settings;
import com.dorsavia.psrv.repo.Environment;
import com.dorsavia.psrv.repo.SchedulingType;
import com.dorsavia.psrv.repo.impl.S;
import com.dorsavia.psrv.test.PsrvTest;
import com.dorsavia.util.appctx.DefaultAppContext;

import com.dorsavia.psrv.util.Json;

import java.io.File;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.revwalk.RevCommit;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * A home left by an older server (repository version 2 with a distribution without release, environment model 2, a server-level setting that moved to the environment,
 * a process with the old AUTO scheduling) is migrated when the server starts on it.
 */
public class MigrationTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private PsrvBoot boot;

	@After
	public void stop() {
		if (boot != null) boot.dispose();
	}

	/**
	 * Same setup as WebServerRule: the pairs are extra server config, and the default environment
	 * keys are removed.
	 */
	private ProcessServer start(File home, Object... pairs) throws Exception {
		Config cfg = PsrvTest.createServerConfig(home, pairs);
		cfg.remove(Settings.DEFAULT_ENV_KEYS);
		boot = new PsrvBoot(PsrvTest.createOptions(new DefaultAppContext(), cfg));
		return boot.launch();
	}

	/**
	 * Asserts the text is present before replacing, so a changed file format fails the test rather
	 * than migrating nothing; every occurrence is replaced.
	 */
	private static void replace(Path f, String from, String to) throws Exception {
		String s = new String(Files.readAllBytes(f));
		assertTrue(s, s.contains(from));
		Files.write(f, s.replace(from, to).getBytes());
	}

	/**
	 * Sends form encoding only to URLs ending in /login and JSON to all others; any status but 200
	 * fails the test.
	 */
	private static String post(HttpClient http, String url, String body) throws Exception {
		HttpResponse<String> r = http.send(HttpRequest.newBuilder(URI.create(url)).header("Content-Type", url.endsWith("/login")
				? "application/x-www-form-urlencoded" : "application/json").POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
		assertEquals(url + " " + r.body(), 200, r.statusCode());
		return r.body();
	}

	/**
	 * Short messages of the commits reachable from HEAD, newest first.
	 */
	private static List<String> log(File dir) throws Exception {
		List<String> l = new ArrayList<>();
		try (Git g = Git.open(dir)) {
			for (RevCommit c : g.log().call()) l.add(c.getShortMessage());
		}
		return l;
	}

	@Test
	public void olderHomeIsMigratedOnStart() throws Exception {
		File home = tmp.newFolder("home");
		ProcessServer srv = start(home);
		Environment env0 = srv.getEnvironment();
		// A process scheduled ON with a start time of 06:00:00, committed with the message add;
		// the commit returns the process id.
		String id = env0.gt().commit(() -> env0.createProcess(Configs.create(S.Process.TYPE, "JAVA_GENERIC", S.Process.NAME, "Nightly",
				S.Process.SCHEDULING_TYPE, "ON", S.Process.START_TIME, "06:00:00")).getId(), "add");
		// a published distribution, as the web client publishes it
		HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
		String url = "http://127.0.0.1:" + srv.opt.getHttpPort();
		post(http, url + "/api/login", "login=admin&password=admin");
		String cid = String.valueOf(Json.MAP.readValue(post(http, url + "/api/workspace/package?id=pricing", ""), Map.class).get("id"));
		post(http, url + "/api/workspace/packageClone/" + cid + "/publish", "{\"version\":\"1.0\",\"releaseNotes\":\"n\"}");
		String did = String.valueOf(Json.MAP.readValue(post(http, url + "/api/workspace/distribClone?id=desk", ""), Map.class).get("id"));
		post(http, url + "/api/workspace/distribClone/" + did, "{\"name\":\"desk\",\"distributionId\":\"desk\",\"packageRule\":[{\"packageId\":\"pricing\",\"version\":\"1.0\"}]}");
		post(http, url + "/api/workspace/distribClone/" + did + "/publish", "{\"version\":\"1.0.0\",\"releaseNotes\":\"r\"}");
		// The distribution folder is looked up while the server still runs, then used after it
		// stops.
		File distDir = srv.getRepository().getDistribution("desk", "1.0.0").getDir();
		boot.dispose();
		boot = null;

		// The default environment TEST lives under environments/TEST in the home.
		Path envDir = home.toPath().resolve("environments/TEST");
		// Rewrites the current markers to the old ones: environment model 3 to 2, scheduling ON to
		// AUTO, repository 4 to 2, and the distribution's release attribute is removed.
		replace(envDir.resolve("env.xml"), "modelVersion=\"3\"", "modelVersion=\"2\"");
		replace(envDir.resolve("processes/" + id + "/process.xml"), "schedulingType=\"ON\"", "schedulingType=\"AUTO\"");
		replace(home.toPath().resolve("repo/repo-info.xml"), "version=\"4\"", "version=\"2\"");
		replace(distDir.toPath().resolve("distribution.xml"), " release=\"1.0\"", "");

		// KEEP_LOGS_FOR=7 is passed as a server-level setting, the place an old server kept it.
		srv = start(home, S.EnvSettings.KEEP_LOGS_FOR, 7);
		Environment env = srv.getEnvironment();
		assertEquals(3, env.getInfo().getModelVersion());
		// Migration moved the value into the environment settings and removed it from the server
		// config.
		assertEquals(7, S.EnvSettings.KEEP_LOGS_FOR.getInt(env.getSettingsConfig()));
		assertFalse(S.EnvSettings.KEEP_LOGS_FOR.isSet(srv.opt.getConfig()));
		com.dorsavia.psrv.repo.Process p = env.getProcess(id);
		// AUTO becomes OVERRIDE, and the start time is cleared.
		assertEquals(SchedulingType.OVERRIDE, p.getSchedulingType());
		assertFalse(S.Process.START_TIME.isSet(p.asConfig()));
		assertEquals(4, srv.getRepository().getVersion());
		// a distribution of a version 2 repository gets its release
		assertEquals("1.0", srv.getRepository().getDistribution("desk", "1.0.0").getRelease());

		List<String> envLog = log(envDir.toFile());
		assertTrue(envLog.toString(), envLog.contains("Migrated schedulingType for process [" + id + "]")
				&& envLog.contains("Migrated settings from PSRV to env") && envLog.contains("Updating environment model version to latest"));
		assertTrue(log(new File(home, "repo")).contains("Update repository version to 4"));
	}

	@Test
	public void modulesOfAnOldRepositoryMoveToTheModuleCache() throws Exception {
		// repo/modules/<org>/<name>/<version>: the same module name under two orgs
		File home = tmp.newFolder("home");
		for (String org : new String[]{"org.a", "org.b"}) {
			// The same module name lib under two orgs, version 1.0 under org.a and 2.0 under
			// org.b, each with a module-info naming its one org.
			Path mod = home.toPath().resolve("repo/modules/" + org + "/lib"), ver = mod.resolve(org.equals("org.a") ? "1.0" : "2.0");
			Files.createDirectories(ver);
			Files.write(mod.resolve("module-info.xml"), ("<module org=\"" + org + "\" name=\"lib\" category=\"pricing\"/>").getBytes());
			Files.write(ver.resolve("module.xml"), "<module name=\"lib\"/>".getBytes());
		}
		// a module-info that already lists its org
		Config calc = Configs.create();
		// Calc's module-info already uses the ORGS list instead of a single org.
		S.ModuleInfo.ORGS.set(calc, new String[]{"org.a"});
		Files.createDirectories(home.toPath().resolve("repo/modules/org.a/calc"));
		calc.saveAsXml(home.toPath().resolve("repo/modules/org.a/calc/module-info.xml").toFile());
		start(home);
		// The old modules folder is gone after the start.
		assertFalse(new File(home, "repo/modules").exists());
		assertEquals("[org.a]", java.util.Arrays.toString(S.ModuleInfo.ORGS.get(Configs.parseXml(new File(home, "repo/module-info/calc/module-info.xml")))));
		Config info = Configs.parseXml(new File(home, "repo/module-info/lib/module-info.xml"));
		// Lib's two infos merge into one list holding both orgs; the TreeSet sorts it so order
		// does not matter.
		assertEquals("[org.a, org.b]", new java.util.TreeSet<>(java.util.Arrays.asList(S.ModuleInfo.ORGS.get(info))).toString());
		// The single ORG field is dropped from the merged info.
		assertFalse(S.ModuleInfo.ORG.isSet(info));
		// each version goes to module-cache/<name>/<version> with its org written in
		assertEquals("org.b", S.VersionedModule.ORG.get(Configs.parseXml(new File(home, "module-cache/lib/2.0/module.xml"))));
		assertEquals("org.a", S.VersionedModule.ORG.get(Configs.parseXml(new File(home, "module-cache/lib/1.0/module.xml"))));
		// Only the prefix of the commit message is checked.
		assertTrue(log(new File(home, "repo")).stream().anyMatch(m -> m.startsWith("Migrating modules to module-cache")));
	}
}
