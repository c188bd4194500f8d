/*
 * Builds an Ivy repository on disk with a module lib that depends on a module dep, and registers a
 * filesystem resolver for it under the server home's repo/ivy-resolvers folder. It then boots a
 * PsrvBoot over that home and resolves through GradleResolver. The checks cover the results for
 * each module and for each process key, that the artifacts are local files under the jar cache,
 * and that a missing module raises GradleResolverException naming it. The boot is disposed after
 * each test.
 */
package com.dorsavia.psrv.depman;

import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.psrv.PsrvBoot;
import com.dorsavia.psrv.Settings;
import com.dorsavia.psrv.repo.ReleaseType;
import com.dorsavia.psrv.test.PsrvTest;
import com.dorsavia.psrv.util.ivy.BasicDependency;
import com.dorsavia.psrv.util.notif.ActivityManager;
import com.dorsavia.util.appctx.DefaultAppContext;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class GradleResolverTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Kept in a field so dispose can release it even when an assertion fails.
	 */
	private PsrvBoot boot;

	@After
	public void dispose() {
		// Still null if the test failed before the boot was built.
		if (boot != null) boot.dispose();
	}

	private static void write(Path f, String s) throws IOException {
		// Creates the nested organisation/module/revision folders before the write.
		Files.createDirectories(f.getParent());
		Files.write(f, s.getBytes());
	}

	/**
	 * Writes ivy.xml and a jar whose content is the module name, laid out to match the resolver
	 * patterns; deps is raw XML put into the dependencies element, and "" leaves none.
	 */
	private static void module(Path ivy, String name, String rev, String deps) throws IOException {
		write(ivy.resolve("org.x/" + name + "/" + rev + "/ivy.xml"), "<ivy-module version=\"2.0\"><info organisation=\"org.x\" module=\"" + name
				+ "\" revision=\"" + rev + "\"/><configurations><conf name=\"default\"/></configurations><publications><artifact name=\"" + name
				+ "\" type=\"jar\" ext=\"jar\" conf=\"default\"/></publications><dependencies>" + deps + "</dependencies></ivy-module>");
		write(ivy.resolve("org.x/" + name + "/" + rev + "/" + name + "-" + rev + ".jar"), name);
	}

	@Test
	public void resolvesModulesAndProcessesThroughIvyResolversOfTheRepository() throws Exception {
		File home = tmp.newFolder("home");
		Path ivy = tmp.newFolder("ivy").toPath();
		module(ivy, "lib", "1.0", "<dependency org=\"org.x\" name=\"dep\" rev=\"2.0\" conf=\"default\"/>");
		module(ivy, "dep", "2.0", "");
		// The ivy and artifact patterns mirror the paths that module writes, so both modules can
		// be found through this resolver.
		write(home.toPath().resolve("repo/ivy-resolvers/local/resolver.xml"), "<resolver id=\"local\" name=\"local\"><def><filesystem name=\"${name}\">"
				+ "<ivy pattern=\"" + ivy + "/[organisation]/[module]/[revision]/ivy.xml\"/>"
				+ "<artifact pattern=\"" + ivy + "/[organisation]/[module]/[revision]/[artifact]-[revision].[ext]\"/></filesystem></def></resolver>");
		Config cfg = PsrvTest.createServerConfig(home);
		// Removes the environment keys from the config so the new environment makes its own.
		cfg.remove(Settings.DEFAULT_ENV_KEYS); // the new environment makes its own keys
		boot = new PsrvBoot(PsrvTest.createOptions(new DefaultAppContext(), cfg));
		GradleResolver resolver = new GradleResolver(boot, null);

		DepVersionedModule lib = new DepVersionedModule(null, new BasicDependency("org.x", "lib", "1.0", null), Collections.singletonList("default"));
		// Resolves a process key "P:p1" that asks for dep directly, together with the module lib;
		// the result map is keyed by those ids.
		Map<String, List<DependencyResult>> res = resolver.resolve(ActivityManager.DUMMY,
				Collections.singletonList(new DepMultiConf("P:p1", Collections.singletonList(new BasicDependency("org.x", "dep", "2.0", "default")))),
				Collections.singletonList(lib), null, ReleaseType.GA);
		List<DependencyResult> libDeps = res.get("org.x:lib:1.0");
		// lib's result lists lib first and then its transitive dependency dep, both in the default
		// configuration.
		assertEquals("[org.x:lib:1.0:default, org.x:dep:2.0:default]",
				libDeps.stream().map(d -> d.asDependency().toShortHandString()).collect(Collectors.toList()).toString());
		for (DependencyResult d : libDeps) {
			assertTrue(d.isLocal());
			// Every resolved artifact is a regular file under the server's jar cache.
			assertTrue(Files.isRegularFile(d.getPath(boot.opt.getPsrvJarCache())));
		}
		// The process asks only for dep, so it gets a single result.
		assertEquals(1, res.get("P:p1").size());

		try {
			// No ivy.xml exists for this module, so resolution fails and the detail names it in
			// Ivy's organisation#module;revision form.
			resolver.resolve(ActivityManager.DUMMY, Collections.emptyList(),
					Collections.singletonList(DepVersionedModule.from(new BasicDependency("org.x", "missing", "1.0", null))), null, ReleaseType.GA);
			fail();
		} catch (GradleResolverException e) {
			assertTrue(e.getDetail(), e.getDetail().contains("org.x#missing;1.0"));
		}
	}
}
