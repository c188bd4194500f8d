/*
 * Editable working copy of a distribution kept in its own folder. The config saves to
 * distribution.xml, dependency conflicts to conflicts.bin, computed dependencies go through
 * DistribUtil, and generated variants go under variants. rebuildVariants regenerates the variants
 * folder from the current config, using applyVariantToDistrib to turn each variant's version locks
 * and package rules into a full distribution config. The conflict map is loaded in the constructor
 * and written back by persistConflicts.
 */
package com.dorsavia.psrv.repo.fs;

import com.dorsavia.fmk2.util.ExceptUtils;
import com.dorsavia.fmk2.util.FSCollectionIfc;
import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.util.Configs;
import com.dorsavia.io.Files;
import com.dorsavia.io.Serialization;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.psrv.api.Dependency;
import com.dorsavia.psrv.repo.ComputedDeps;
import com.dorsavia.psrv.repo.Distribution;
import com.dorsavia.psrv.repo.ModuleInstance;
import com.dorsavia.psrv.repo.PackageRule;
import com.dorsavia.psrv.repo.Process;
import com.dorsavia.psrv.repo.Repository;
import com.dorsavia.psrv.repo.Variant;
import com.dorsavia.psrv.repo.VersionLock;
import com.dorsavia.psrv.repo.VersionedModule;
import com.dorsavia.psrv.repo.impl.CfgDistribClone;
import com.dorsavia.psrv.repo.impl.S;
import com.dorsavia.psrv.util.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class FSDistribClone extends CfgDistribClone {
	
	private static final Log log = Logging.get(FSDistribClone.class);
	
	private final File dir;
	private final FSCollectionIfc<Distribution> variants;
	
	public FSDistribClone(File dir, Config cfg, FS fs, Repository repo) {
		super(cfg, repo);
		this.dir 	= dir;
		// Variants come from an uncached collection over the variants folder, which
		// rebuildVariants deletes and refills.
		this.variants = fs.unCachedDistribVersions(new File(dir, "variants"));
		// Runs in the constructor so the conflicts written by an earlier persistConflicts are
		// available at once.
		reloadConflictFile();
	}

	
	@Override
	public void rebuildVariants() {
		try {
			// Old variants are removed first, so a variant dropped from the config leaves no stale
			// folder behind.
			FileUtil.deleteRecursively(new File(dir, "variants"), null, false);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		
		Config cfg = this.cfg.clone();
		cfg.setSchema(S.Distribution._SCHEMA);
		// Variant and ticket nodes are stripped, so the generated variant distributions carry
		// neither.
		cfg.removeNodes("variant");
		cfg.removeNodes("ticket");
		
		// Each variant is applied to its own copy of the base config.
		Config base = cfg;
		for (Variant variant : getVariants()) {
			cfg = base.clone();
			applyVariantToDistrib(variant, cfg);
			// Each generated distribution takes the variant's name as its version.
			cfg.set(S.Distribution.VERSION, variant.getName());
			variants.addFromConfig(cfg);
		}
	}
	
	
	public static void applyVariantToDistrib(Variant variant, Config cfg) {
		Map<String, VersionLock> locks = variant.getVersionLockMap();
		// A version lock matched by org overrides that node's version. For example, a lock for
		// org1 at 2.0 sets version 2.0 on the versionLock node whose org is org1. Nodes with no
		// matching lock keep their version.
		cfg
		.streamNodes("versionLock")
		.forEach(n -> {
			String org = n.getString("org");
			VersionLock lock = locks.get(org);
			if (lock != null) {
				n.set("version", lock.getVersion());
			}
		});

		Map<String, PackageRule> packages = variant.getPackageRulesMap();
		cfg
		.streamNodes("packageRule")
		.forEach(r -> {
			String pid = r.getString("packageId");
			PackageRule rule = packages.get(pid);
			// Non-delete rules override the version of the packageRule with the same packageId.
			// Delete rules are handled below by removing the matching node.
			if (rule != null && !rule.isDelete()) {
				r.set("version", rule.getVersion());
			}
		});

		packages
		.values()
		.stream()
		.filter(PackageRule::isDelete)
		.forEach(r -> cfg.removeNodeMatching("packageRule", Configs.create(S.PackageRule.PACKAGE_ID, r.getPackageId())));
	}

	@Override
	public Distribution getVariantDistrib(String variant) {
		return variants.get(variant);
	}

	
	private void reloadConflictFile() {
		File file = conflictFile();
		// With no file, conflicts keeps whatever the superclass set. An unreadable file is logged
		// and replaced by an empty map rather than failing construction.
		if (file.exists()) {
			try (FileInputStream in = new FileInputStream(file)) {
				conflicts = (Map)Serialization.deserialize(in);
			} catch (Exception e) {
				log.error(e);
				conflicts = new HashMap<>();
			}
		}
	}
	
	
	@Override
	public void save() {
		cfg.setName("distribution");
		cfg.saveAsXml(getFile());
		fireOnSave();
	}


	@Override
	@NotNull
	public File getFile() {
		return new File(dir, "distribution.xml");
	}


	@Override
	public void persistConflicts() {
		try (OutputStream out = new FileOutputStream(conflictFile())) {
			Serialization.serialize(conflicts, out);
		} catch (IOException ex) {
			log.error(ex);
			// something went wrong on output, better delete the file
			FileUtil.delete(conflictFile());
		}
	}
	
	
	@NotNull
	public File conflictFile() {
		return new File(dir, "conflicts.bin");
	}
	
	
	@Override
	public ComputedDeps getComputedDeps(ModuleInstance mi) {
		return DistribUtil.getComputedDeps(this, dir, mi);
	}
	
	
	@Override
	public ComputedDeps getComputedDeps(VersionedModule module) {
		return DistribUtil.getComputedDeps(dir, module);
	}
	
	
	@Override
	public ComputedDeps getComputedDeps(Process ps) {
		return DistribUtil.getComputedDeps(dir, ps);
	}
	
	
	@Override
	public void setComputedDeps(VersionedModule module, Collection<Dependency> deps) {
		DistribUtil.setComputedDeps(dir, module, deps, getHash());
	}
	
	
	@Override
	public void setComputedDeps(Process ps, Collection<Dependency> deps) {
		DistribUtil.setComputedDeps(dir, ps, deps, getHash());
	}

	
	@Override
	public File getDir() {
		return dir;
	}
	
	
	@Override
	public void deleteComputedDeps() {
		DistribUtil.deleteComputedDeps(dir);
	}
	
	
	@Override
	public void copyComputedDeps(File dir) {
		DistribUtil.copyComputedDeps(this.dir, dir);
	}
	
	
	@Override
	public void importComputedDeps(Distribution dist) {
		try {
			File src = new File(dist.getDir(), "deps");
			// Without a deps folder in the source, this clone's own computed deps are kept as they
			// are. Otherwise they are fully replaced by a copy.
			if (src.isDirectory()) {
				File dst = new File(getDir(), "deps");
				Files.deleteRecursively(dst);
				Files.copyTree(src, dst, null);
			}
		} catch (IOException e) {
			ExceptUtils.throwAsUnchecked(e);
		}
	}


}
