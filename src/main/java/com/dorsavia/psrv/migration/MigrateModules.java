/*
 * Moves module data from the legacy repo/modules tree into module-info and module-cache
 * directories under the server home, then commits the change. checkMoveModules acts only when
 * repo/modules exists: it deletes the sibling dev-modules directory and walks modules as
 * org/name/version directories. For each module with a module-info.xml, the info is merged into
 * module-info/<name>/module-info.xml with the org appended, the org is written into each version's
 * module.xml, and each version directory moves to module-cache/<name>/<version>. All three trees
 * then go into one commit.
 */
package com.dorsavia.psrv.migration;

import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.util.Configs;
import com.dorsavia.io.Files;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.psrv.ProcessServer;
import com.dorsavia.psrv.repo.impl.S;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MigrateModules {

	private static final Log log = Logging.get(MigrateModules.class);

	private final File modules;
	/**
	 * Keyed by module name and version only, so the same name under two orgs shares one cache
	 * entry and the later move replaces the earlier version directory.
	 */
	private final Path cache;
	private ProcessServer srv;

	public MigrateModules(ProcessServer srv) {
		Path home = srv.opt.getHome().toPath();
		this.modules = home.resolve("repo").resolve("modules").toFile();
		this.cache = home.resolve("module-cache");
		this.srv = srv;
	}

	public void checkMoveModules() {
		if (modules.exists()) {
			Path parent = modules.toPath().getParent();
			File devModules = parent.resolve("dev-modules").toFile();
			try {
				Files.deleteRecursively(devModules);
			} catch (IOException e) {
				// A failed delete of dev-modules is only logged; migration still goes ahead.
				log.error(e);
			}
			Path modInfo = parent.resolve("module-info");

			// One commit records both the new module-info tree and the removed trees. The
			// ArrayList wrapper is needed because Arrays.asList is fixed-size and add would throw.
			List<File> committed = new ArrayList<>(Arrays.asList(modInfo.toFile(), modules));
			committed.add(devModules);

			migrateModules(modInfo);

			srv.getRepository().gt().commitFiles(committed, "Migrating modules to module-cache");
		}
	}

	private void migrateModules(Path modInfo) {
		File[] orgs = modules.listFiles(File::isDirectory);
		if (orgs != null) {
			for (File org : orgs) {
				File[] names = org.listFiles(File::isDirectory);
				if (names != null) {
					for (File name : names) {
						migrateModule(org.getName(), name.toPath(), modInfo);
					}
				}
				// File.delete removes only an empty directory, so an org still holding a skipped
				// or failed module stays on disk; the result is not checked.
				org.delete();
			}
		}
		modules.delete();
	}

	private void migrateModule(String org, Path mod, Path modInfo) {
		Path info = mod.resolve("module-info.xml");
		Path name = mod.getFileName();
		// A module directory without module-info.xml is left untouched.
		if (info.toFile().exists()) {
			try {
				log.info("Moving module %s", info);
				Path dest = modInfo.resolve(name).resolve("module-info.xml");
				Files.createEnclosingDir(dest.toFile());
				mergeModuleInfo(org, info, dest.toFile());

				File[] versions = mod.toFile().listFiles(File::isDirectory);
				if (versions != null) {
					for (File version : versions) {
						injectOrg(org, new File(version, "module.xml"));
						Path destVer = this.cache.resolve(name).resolve(version.getName());
						Files.createEnclosingDir(destVer.toFile());
						// Clearing destVer first is required because REPLACE_EXISTING cannot
						// replace a non-empty directory.
						Files.deleteRecursively(destVer.toFile());
						java.nio.file.Files.move(version.toPath(), destVer, StandardCopyOption.REPLACE_EXISTING);
					}
				}
				mod.toFile().delete();
			} catch (IOException e) {
				log.error(e);
			}
		}
	}

	public static void injectOrg(String org, File moduleXml) {
		Config cfg = Configs.parseXml(moduleXml);
		S.VersionedModule.ORG.set(cfg, org);
		cfg.saveAsXml(moduleXml);
	}

	public static void updateOrgs(String org, File moduleInfoXml) {
		Config cfg = Configs.parseXml(moduleInfoXml);
		updateOrgs(org, cfg, moduleInfoXml);
	}

	/**
	 * The source is parsed and deleted first. If dest already exists, e.g. module x seen earlier
	 * under org a, its config replaces the parsed source, so only org b is added and dest ends
	 * with orgs [a, b]. The single ORG property is dropped in favour of the ORGS list.
	 */
	private static void mergeModuleInfo(String org, Path source, File dest) throws IOException {
		Config cfg = Configs.parseXml(source.toFile());
		java.nio.file.Files.delete(source);
		if (dest.isFile()) {
			cfg = Configs.parseXml(dest);
		}
		if (S.ModuleInfo.ORG.isSet(cfg)) {
			S.ModuleInfo.ORG.remove(cfg);
		}
		updateOrgs(org, cfg, dest);
	}

	/**
	 * The file is also written when it does not exist yet, even if org is already listed in cfg.
	 */
	private static void updateOrgs(String org, Config cfg, File moduleInfoXml) {
		String[] orgs = S.ModuleInfo.ORGS.get(cfg);
		boolean needWrite = !moduleInfoXml.exists();
		// Existing orgs keep their order and the new one is appended, e.g. ["a"] + "b" gives
		// ["a","b"]. Nothing is written when org is already listed and the file exists.
		if (orgs == null || !Arrays.asList(orgs).contains(org)) {
			ArrayList<String> updated = new ArrayList<>();
			if (orgs != null) {
				updated.addAll(Arrays.asList(orgs));
			}
			if (!updated.contains(org)) {
				updated.add(org);
				S.ModuleInfo.ORGS.set(cfg, updated.toArray(new String[0]));
				needWrite = true;
			}
		}
		if (needWrite) {
			cfg.saveAsXml(moduleInfoXml);
		}
	}
}
