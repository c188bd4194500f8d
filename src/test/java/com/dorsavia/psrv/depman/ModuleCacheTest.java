/*
 * Checks that modules resolved by a development server land in a module cache that a later client
 * server on the same home reads without resolving anything. Helpers build an Ivy file system
 * layout under a temporary folder: one ivy.xml and one jar per module. They also write a
 * resolver.xml into the home's repository that points at that layout. boot() keeps the last
 * PsrvBoot in a field so the @After hook can dispose it. The first test boots DEVELOPMENT,
 * resolves, inspects the repository's git log, disposes that boot, then boots CLIENT on the same
 * home; the second test checks where module files end up on disk.
 */
package com.dorsavia.psrv.depman;

import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.psrv.PsrvBoot;
import com.dorsavia.psrv.Settings;
import com.dorsavia.psrv.Setup;
import com.dorsavia.psrv.repo.VersionedModule;
import com.dorsavia.psrv.test.PsrvTest;
import com.dorsavia.psrv.util.ivy.BasicDependency;
import com.dorsavia.util.appctx.DefaultAppContext;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.revwalk.RevCommit;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * A development server resolves modules from the Ivy resolvers of its repository into the module cache; a client server on the
 * same home uses the cache and never resolves.
 */
public class ModuleCacheTest {
	/**
	 * Each test gets a fresh root under which both the server home and the Ivy layout are created,
	 * so no cache survives between tests.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Holds only the most recent boot: boot() overwrites it, so a test that boots twice must
	 * dispose the first one itself, as the first test does before booting the client.
	 */
	private PsrvBoot boot;

	@After
	public void dispose() {
		// The field is still null when a test fails before its first boot.
		if (boot != null) boot.dispose();
	}

	private PsrvBoot boot(File home, Setup setup) throws Exception {
		Config cfg = PsrvTest.createServerConfig(home, Settings.SETUP, setup);
		cfg.remove(Settings.DEFAULT_ENV_KEYS);
		// The assignment stores the new boot in the field as well as returning it, which is what
		// lets dispose() find it.
		return boot = new PsrvBoot(PsrvTest.createOptions(new DefaultAppContext(), cfg));
	}

	/** An Ivy module org.x:name:rev whose jar holds the given entries, names and contents alternating. */
	private static void jar(Path ivy, String name, String deps, String... entries) throws Exception {
		// Writes ivy.xml and a placeholder jar through module(), and the next statement overwrites
		// that jar at the same path with the given entries; the revision is always 1.0. Entries
		// alternate name and content, so an odd count throws at entries[i + 1]; a name ending in
		// "/" with "" content becomes a folder entry.
		module(ivy, name, "1.0", false, deps);
		try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(ivy.resolve("org.x/" + name + "/1.0/" + name + "-1.0.jar").toFile()))) {
			for (int i = 0; i < entries.length; i += 2) {
				z.putNextEntry(new ZipEntry(entries[i]));
				z.write(entries[i + 1].getBytes());
			}
		}
	}

	/** An Ivy module org.x:name:rev; a module jar carries a META-INF/module.xml. */
	private static void module(Path ivy, String name, String rev, boolean isModule, String deps) throws Exception {
		// The org.x/name/rev layout matches the [organisation]/[module]/[revision] patterns that
		// resolver() writes.
		Path dir = ivy.resolve("org.x/" + name + "/" + rev);
		Files.createDirectories(dir);
		// Declares a single "default" conf and one jar artifact; deps is pasted verbatim into the
		// dependencies element, so it must be well-formed dependency XML or "".
		Files.write(dir.resolve("ivy.xml"), ("<ivy-module version=\"2.0\"><info organisation=\"org.x\" module=\"" + name + "\" revision=\"" + rev
				+ "\"/><configurations><conf name=\"default\"/></configurations><publications><artifact name=\"" + name
				+ "\" type=\"jar\" ext=\"jar\" conf=\"default\"/></publications><dependencies>" + deps + "</dependencies></ivy-module>").getBytes());
		try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(dir.resolve(name + "-" + rev + ".jar").toFile()))) {
			// Both branches write the same module descriptor text, so only the entry name decides
			// whether the jar counts as a module; its category "pricing" is what the client test
			// reads back.
			z.putNextEntry(new ZipEntry(isModule ? "META-INF/module.xml" : "x.txt"));
			z.write(("<module org=\"org.x\" name=\"" + name + "\" category=\"pricing\"/>").getBytes());
		}
	}

	/** The file system resolver "local" of the repository in home, on the Ivy modules under ivy. */
	private static void resolver(File home, Path ivy) throws Exception {
		Path resolver = home.toPath().resolve("repo/ivy-resolvers/local/resolver.xml");
		Files.createDirectories(resolver.getParent());
		// The ivy and artifact patterns both embed the absolute Ivy root, and the artifact pattern
		// expects files named like name-rev.ext, as module() writes them.
		Files.write(resolver, ("<resolver id=\"local\" name=\"local\"><def><filesystem name=\"${name}\"><ivy pattern=\"" + ivy
				+ "/[organisation]/[module]/[revision]/ivy.xml\"/><artifact pattern=\"" + ivy
				+ "/[organisation]/[module]/[revision]/[artifact]-[revision].[ext]\"/></filesystem></def></resolver>").getBytes());
	}

	@Test
	public void developmentResolvesIntoTheCacheThatAClientUses() throws Exception {
		File home = tmp.newFolder("home");
		Path ivy = tmp.newFolder("ivy").toPath();
		// pricer 1.0 is a module that depends on util 2.0, and util is a plain jar; both must
		// exist before the server resolves pricer.
		module(ivy, "pricer", "1.0", true, "<dependency org=\"org.x\" name=\"util\" rev=\"2.0\" conf=\"default\"/>");
		module(ivy, "util", "2.0", false, "");
		resolver(home, ivy);

		ModuleResolverImpl res = boot(home, Setup.DEVELOPMENT).modResolver;
		VersionedModule m = res.scanModuleVersion("org.x", "pricer", "1.0");
		assertNotNull(m);
		// The failure message prints the computed dependencies, so a missing util is visible in
		// the test report.
		assertTrue(String.valueOf(m.getComputedDeps()), m.getComputedDeps().stream().anyMatch(d -> d.getName().equals("util")));
		assertTrue(boot.repo.modules().hasModule("org.x", "pricer", "1.0"));
		List<String> log = new ArrayList<>();
		// The repository under home/repo is a git repository; the short message of each commit is
		// collected and searched for the resolve entry.
		try (Git g = Git.open(new File(home, "repo"))) {
			for (RevCommit c : g.log().call()) log.add(c.getShortMessage());
		}
		// resolved from a file system resolver: a local [DEV] module
		assertTrue(log.toString(), log.contains("[DEV] Resolving module org.x:pricer:1.0"));
		// a jar without module.xml is no module
		assertNull(res.scanModuleVersion("org.x", "util", "2.0"));
		// Must run before the client boot, because both servers use the same home and the field is
		// about to be replaced.
		boot.dispose();

		// a client on the same home finds the module in the cache, but resolves nothing
		res = boot(home, Setup.CLIENT).modResolver;
		// 1.0 is already in the cache from the development run, so the client returns it and its
		// category comes from the jar's module.xml.
		assertEquals("pricing", res.scanIfNeeded(new BasicDependency("org.x", "pricer", "1.0", null)).getCategory());
		try {
			// 1.1 is neither cached nor resolvable by a client, so the call must throw; reaching
			// fail() means the client resolved or returned something.
			res.scanIfNeeded(new BasicDependency("org.x", "pricer", "1.1", null));
			fail();
		} catch (IllegalStateException e) {
			assertEquals("Module missing: org.x:pricer:1.1", e.getMessage());
		}
	}

	@Test
	public void moduleFilesKeepTheirFoldersAndAWholeResourceJarIsExtracted() throws Exception {
		File home = tmp.newFolder("home");
		Path ivy = tmp.newFolder("ivy").toPath();
		// schemas is a plain resource jar with an explicit xsd/ folder entry and one file inside
		// it.
		jar(ivy, "schemas", "", "xsd/", "", "xsd/trade.xsd", "<xs/>");
		// pricer's module.xml pulls the whole of org.x:schemas as a resource (path "*"), and its
		// own files sit under files/, including a nested conf/ folder.
		jar(ivy, "pricer", "<dependency org=\"org.x\" name=\"schemas\" rev=\"1.0\" conf=\"default\"/>",
				"META-INF/module.xml", "<module org=\"org.x\" name=\"pricer\"><resource module=\"org.x:schemas\" path=\"*\"/></module>",
				"files/run.sh", "run", "files/conf/", "", "files/conf/app.properties", "a=1");
		resolver(home, ivy);

		VersionedModule m = boot(home, Setup.DEVELOPMENT).modResolver.scanModuleVersion("org.x", "pricer", "1.0");
		assertTrue(m.getFileManager().hasFile("run.sh"));
		assertTrue(m.getFileManager().hasFile("conf/app.properties"));
		// The schemas jar is extracted whole into pricer's modules path, keeping its xsd/ folder.
		assertTrue(new File(boot.repo.modules().getModulesPath("org.x", "pricer", "1.0"), "xsd/trade.xsd").isFile());
	}
}
