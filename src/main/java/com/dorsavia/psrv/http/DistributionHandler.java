/*
 * Serves the HTTP API for distributions: reading them from the repository, installing,
 * uninstalling and deleting versions, editing and publishing workspace clones, and pruning the
 * repository. Reads go straight to `repo` or `srv.workspace`. Changes run as activities through
 * `srv.notif` and are written inside git transactions opened from `env.gt()` or `repo.gt()`. The
 * install and uninstall routes hold the shared `processHandler` monitor while they change the
 * environment. Workspace clones are created, updated (which marks them unresolved), resolved, and
 * then installed or published.
 */
package com.dorsavia.psrv.http;

import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.util.JsonConfigParser;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.psrv.DistribPublisher;
import com.dorsavia.psrv.ProcessServer;
import com.dorsavia.psrv.analysis.JarRepoAnalyzer;
import com.dorsavia.psrv.analysis.RepoAnalyzer;
import com.dorsavia.psrv.api.InstallDistClone;
import com.dorsavia.psrv.api.InstallDistribution;
import com.dorsavia.psrv.api.util.RevisionComparator;
import com.dorsavia.psrv.depman.CachedResolver;
import com.dorsavia.psrv.repo.ChangeRequest;
import com.dorsavia.psrv.repo.DistribClone;
import com.dorsavia.psrv.repo.DistribContents;
import com.dorsavia.psrv.repo.Distribution;
import com.dorsavia.psrv.repo.DistributionInfo;
import com.dorsavia.psrv.repo.InstalledDistrib;
import com.dorsavia.psrv.repo.Release;
import com.dorsavia.psrv.repo.ReleaseType;
import com.dorsavia.psrv.repo.Variant;
import com.dorsavia.psrv.repo.VersionLock;
import com.dorsavia.psrv.repo.fs.FSRepository;
import com.dorsavia.psrv.repo.impl.CfgDistribContents;
import com.dorsavia.psrv.repo.impl.S;
import com.dorsavia.psrv.util.Json;
import com.dorsavia.psrv.util.vcs.GitTransaction;

import flak.Query;
import flak.Request;
import flak.annotations.Delete;
import flak.annotations.Post;
import flak.annotations.Route;
import flak.jackson.JSON;
import flak.login.LoginNotRequired;
import flak.login.WithPermission;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class DistributionHandler extends AbstractHandler {
	private static final Log log = Logging.get(DistributionHandler.class);
	/**
	 * Kept for the life of the handler, so `getModuleMapping` reuses earlier resolutions across
	 * requests instead of resolving again each time.
	 */
	private final CachedResolver resolver = new CachedResolver();
	/**
	 * Used only as a lock object: installs and uninstalls synchronize on it, so they run one at a
	 * time against the environment.
	 */
	private final ProcessHandler processHandler;

	public DistributionHandler(ProcessServer srv, ProcessHandler processHandler) {
		super(srv);
		this.processHandler = processHandler;
	}

	@Route("/api/module-mapping")
	@LoginNotRequired
	@JSON
	public Map getModuleMapping() {
		// Builds a JSON map with versions, moduleGroup, branch, distribution and, when present,
		// extraLibs. It needs an installed distribution, otherwise `findValidDistrib` throws.
		var mapping = new HashMap<String, Object>();
		var distribution = findValidDistrib();

		var versions = new TreeMap<String, String>();
		for (var versionLock : distribution.getVersionLocks()) {
			// Only org-level locks go in, because the map is keyed by org. The TreeMap keeps keys
			// sorted, and a later lock for the same org overwrites an earlier one.
			if (!versionLock.isJarLevel()) {
				versions.put(versionLock.getOrg(), versionLock.getVersion());
			}
		}

		// Computed deps are read below, so the distribution must be resolved first.
		resolver.ensureResolved(srv.modResolver, distribution);
		var scalaVersions = new HashSet<String>();
		String extBuilderVersion = null;
		var moduleGroup = new TreeMap<String, String>();
		for (var aPackage : distribution.getPackages()) {
			for (var instance : aPackage.getModuleInstances()) {
				for (var dep : distribution.getComputedDeps(instance).getDeps()) {
					if (isModuleMapping(dep.getOrg())) {
						// putIfAbsent keeps the first org seen for a module name, in package,
						// instance and dependency order, and ignores later ones.
						moduleGroup.putIfAbsent(dep.getName(), dep.getOrg());
					}

					if (dep.getOrg().equals("org.scala-lang") && dep.getName().equals("scala-library")) {
						scalaVersions.add(dep.getRevision());
					}

					if (dep.getOrg().equals("hsoft") && dep.getName().equals("ext-builder_2.12")) {
						// Unlike the Scala version, which takes the maximum, the last matching
						// dependency encountered wins here.
						extBuilderVersion = dep.getRevision();
					}
				}
			}
		}

		// Picks the highest collected revision by RevisionComparator. If no matching dependency
		// was found, it falls back to the fixed default.
		var scalaVersion = scalaVersions.stream().max(RevisionComparator.INSTANCE).orElse("2.12.4");
		versions.put("scala", scalaVersion);

		if (extBuilderVersion != null) {
			versions.put("ext-builder", extBuilderVersion);
		}

		mapping.put("versions", versions);
		mapping.put("moduleGroup", moduleGroup);

        var distributionVersion = distribution.getSafeVersion();
        // The branch is a fixed value, not read from the distribution.
        mapping.put("branch", "2.16");
        mapping.put("distribution", distributionVersion);

		var extraLibs = srv.extraLibMgr.getExtraJars();

		// The extraLibs key is left out entirely when there are no extra jars.
		if (!extraLibs.isEmpty()) {
			mapping.put("extraLibs", extraLibs);
		}

		return mapping;
	}

	/**
	 * A cloned (non-official) install returns its own distribution. An official one returns its
	 * exact version if the repository has it, otherwise the smallest repository version above it.
	 * Example: installed 1.3 with repository versions 1.2, 1.4 and 1.5 gives 1.4. If no higher
	 * version exists, it throws.
	 */
	private Distribution findValidDistrib() {
		var installedDistrib = env.getInstalledDistrib();

		if (installedDistrib == null) {
			throw new IllegalStateException("No installed distribution");
		}

		if (!installedDistrib.isOfficial()) {
			return installedDistrib.getDistribution();
		}

		var distribInfo = repo.getDistribution(installedDistrib.getId());

		var version = installedDistrib.getVersion();

		if (distribInfo.hasVersion(version)) {
			return distribInfo.getVersion(version);
		}

		var closest = distribInfo.getVersionStringsUnsorted().stream()
			.filter(v -> RevisionComparator.INSTANCE.compare(v, version) > 0)
			.map(distribInfo::getVersion)
			.min(Comparator.comparing(DistribContents::getVersion, RevisionComparator.INSTANCE));

		return closest.orElseThrow(() -> new IllegalStateException("Invalid distribution version=" + version));
	}

	private boolean isModuleMapping(String org) {
		// Each prefix ends with a dot, so an org equal to a prefix without its dot does not match.
		return org.startsWith("com.hsoft.") || org.startsWith("com.dorsavia.") || org.startsWith("hsoft.");
	}

	@JSON
	@Route("/api/repository/distribution")
	public Collection<DistributionInfo> getDistributions() {
		return repo.getDistributions();
	}

	@JSON
	@Route("/api/repository/distribution/:id/:version")
	public Distribution getDistribution(String id, String version) {
		return repo.getDistribution(id, version);
	}
	
	@Route("/api/repository/distNotes/:id/:version")
	@JSON
	public DistribContents getDistributionReleaseNotes(String id, String version) {
		// Wraps the distribution's config in CfgDistribContents so the response is read as
		// distribution contents, release notes included.
		return new CfgDistribContents(repo.getDistribution(id, version).asConfig(), repo);
	}

	@Post
	@JSON
	@Route("/api/repository/distribution/:distId/edit")
	@WithPermission("WORKSPACE")
	public DistribClone editDistribution(String id) {
		// The version to edit comes from a request argument; the workspace creates the editable
		// clone from it.
		String version = getArg("version");
		return srv.workspace.editDistribution(repo.getDistribution(id), version);
	}

	@Post
	@JSON
	@Route("/api/repository/distribution/:distId/editClone")
	@WithPermission("WORKSPACE")
	public DistribClone editDistributionClone(String id) {
		// The `id` argument is not read. The clone edited is always the installed distribution,
		// which must exist and be non-official.
		InstalledDistrib installedDistrib = srv.getEnvironment().getInstalledDistrib();
		if (installedDistrib == null) {
			throw new IllegalStateException("No installed distribution");
		}
		if (installedDistrib.isOfficial()) {
			throw new IllegalStateException("No installed cloned distribution");
		}
		return srv.workspace.editInstalledDistribution(installedDistrib.getDistribution());
	}

	@Post
	@JSON
	@WithPermission("INSTALL")
	@Route("/api/repository/distribution/:distId/installVariant")
	public void installVariant(String id, Query q) {
		String variantName = q.get("variant");
		String releaseName = q.get("release");

		// Runs as a notified activity. The variant's version is the latest build's version plus
		// "-VARIANT-" plus the name, e.g. 3.1 and "fast" give "3.1-VARIANT-fast". An existing
		// version is rejected instead of published again. After publishing, listeners get an
		// update and a reload event.
		srv.notif.run("Install variant " + variantName + " in release " + releaseName, act -> {
			DistributionInfo info = repo.getDistribution(id);
			Release release = info.getRelease(releaseName);
			Distribution dis = release.getLatestBuild();
			Variant variant = dis.getVariant(variantName);

			String version = dis.getVersion() + "-VARIANT-" + variantName;
			if (!repo.hasDistribution(dis.getDistributionId(), version)) {
				repo.publishVariant(act, dis, variant);
				repo.fireUpdate(DistributionInfo.class, info);
				srv.getEventServer().publishReload();
			} else {
				throw new IllegalStateException("Version already exists: " + version);
			}
		});
	}

	@Post
	@JSON
	@WithPermission("INSTALL")
	@Route("/api/repository/distribution/:distId/install")
	@Deprecated
	public InstalledDistrib installDistribution_Compatibility(String id, Query q) throws Exception {
		// Older route: reads the install request from query parameters and delegates to
		// `installDistribution`.
		return installDistribution(id, QueryHelper.read(q, InstallDistribution.class));
	}
	@Post
	@JSON
	@WithPermission("INSTALL")
	@Route("/api/repository/distribution/:distId/install2")
	public InstalledDistrib installDistribution(String id, InstallDistribution req) throws Exception {
		// A null requested version means the repository's latest version.
		var dist = req.version == null ? repo.getDistribution(id).getLatestVersion() : repo.getDistribution(id, req.version);

		//resolve packages
		srv.notif.run("Resolving distribution for install", act -> srv.modResolver.ensureProperlyResolved(act, dist.getPackages(), dist));

		InstalledDistrib distrib;
		// Package resolution above runs outside the lock. The lock is held only for the install
		// itself. The commit sits in finally, so the transaction is committed even when install
		// throws.
		var trx = env .gt().trx("Install distribution %s-%s", id, dist.getVersion());
		try {
			synchronized (processHandler) {
				distrib = env.install(trx, trx.getActivity(), dist, req);
			}
		}
		finally {
			trx.commit();
		}

		return distrib;
	}

	@Post
	@JSON
	@Route("/api/workspace/distribClone/:distId/installClone")
	@WithPermission("INSTALL")
	public InstalledDistrib installDistributionClone(String id, Query q) {
		InstalledDistrib distrib;
		// The whole clone install, resolution included, runs under the shared lock.
		synchronized (processHandler) {
			distrib = installDistributionClone0(id, q);
		}
		return distrib;
	}
	private InstalledDistrib installDistributionClone0(String id, Query q) {
		return srv.notif.function("Install dev distribution", act -> {
			DistribClone clone = srv.workspace.getEditedDistribution(id);
				InstallDistClone req = QueryHelper.read(q, InstallDistClone.class);

				// The release type is forced to PREVIEW before resolving.
				clone.setReleaseType(ReleaseType.PREVIEW);

				act.rename("Resolving dev distribution");
				// The last argument is true only when a variant was requested.
				srv.modResolver.resolveDistribClone(act, clone, req.variant != null);
				act.progress("");

				// A conflicting resolution stops here, before any git transaction is opened.
				if (clone.hasConflicts()) {
					throw new RuntimeException("Conflicts found in distribution");
				}

				//optional distribution version to save with
				if (req.version != null) {
					clone.setVersion(req.version);
				}

				GitTransaction trx = env.gt().trx();

				act.rename("Installing dev distribution");

				// The variant path returns early: it rebuilds the variants, installs the chosen
				// variant's distribution, and never applies a versionLock from the request.
				if (req.variant != null) {
					clone.rebuildVariants();
					Distribution dist = clone.getVariantDistrib(req.variant);
					try {
						return env.install(act, trx, dist, false, true);
					}
					finally {
						trx.commit("Install edited distribution variant %s %s",
								clone.getDistributionId(),
								req.variant);
					}
				}

				//a versionLock given as "org:version" sets the version of the existing versionLock of that org
				if (req.versionLock != null) {
					// Splits on ':', so "org.a:1.2:x" gives org "org.a" and version "1.2". A value
					// without ':' makes split[1] throw ArrayIndexOutOfBoundsException.
					String[] split = req.versionLock.split(":");
					String org = split[0];
					String selectedVersion = split[1];
					VersionLock existing = clone.getVersionLock(split[0]);
					if (existing == null) {
						throw new IllegalStateException("no existing versionLock found for org="+org);
					}

					existing.setVersion(selectedVersion);
					// The edited lock is re-added and the clone saved before installing, so the
					// install uses the new version.
					clone.addVersionLock(existing);
					clone.save();
				}

				try {
					return env.install(act, trx, clone, false, true);
				}
				finally {
					// Committed in finally, matching the variant path.
					trx.commit("Install edited distribution %s", clone.getDistributionId());
				}
		});
	}

	@Post
	@Route("/api/repository/distribution/:distId/uninstall")
	@WithPermission("INSTALL")
	public String uninstallDistribution(String id) {
		synchronized (processHandler) {
			// The uninstall runs inside the commit callback, so its changes are recorded in one
			// git commit while the lock is held.
			env.gt().commit(() -> {
				env.uninstall(id);
			}, "Uninstall distribution %s", id);
		}
		// This route and the delete route answer with an empty body.
		return "";
	}

	@Post
	@Route("/api/repository/distribution/:distId/delete")
	@WithPermission("INSTALL")
	public String deleteDistribution(String distId) {
		FSRepository repo = srv.getRepository();
		String version = getArg("version");
		
		// Both path parts are resolved under the doc root and normalized. Any id or version that
		// leads outside the root or back to the root itself is rejected before anything is
		// deleted. Example: id ".." with version "x" normalizes to a sibling of the root.
		Path docBase = srv.opt.getDocPath().toAbsolutePath().normalize();
		Path docDir = docBase.resolve(distId).resolve(version).normalize();
		if (!docDir.startsWith(docBase) || docDir.equals(docBase)) {
			throw new IllegalArgumentException("Invalid distribution id or version");
		}
		
		//make sure we cannot delete the currently installed version
		InstalledDistrib installed = env.getInstalledDistrib();
		if (installed != null
		&& installed.getId().equals(distId)
		&& installed.getVersion().equals(version)) {
			throw new IllegalStateException("Cannot uninstall the currently installed distribution version");
		}
		
		//make sure we do not delete distribution versions used by processes
		for (com.dorsavia.psrv.repo.Process process : env.getProcesses()) {
			// Matching is on the version string only, so a process on another distribution with
			// the same version also blocks deletion.
			if (Objects.equals(process.getDistributionVersion(), version)) {
				throw new IllegalStateException("Cannot uninstall the distribution version used by " + process);
			}
		}
		
		// The repository entry is removed in its own commit before the docs. A failure while
		// deleting the docs is only logged, so the request still succeeds.
		repo.gt().commit(() -> {
			repo.getDistribution(distId).deleteVersion(version);
		}, "Delete distribution %s version=%s", distId, version);
		
		//Delete its doc
		if (Files.isDirectory(docDir)) {
			try {
				log.info("Deleting documentation located at "+docDir);
				com.dorsavia.io.Files.deleteRecursively(docDir.toFile());
			} catch (IOException e) {
				log.warn("Error while deleting the documentation at " + docDir,e);
			}
		} else {
			log.info("No documentation to delete at "+docDir);
		}
		return "";
	}

	@Post
	@JSON
	@Route("/api/workspace/distribClone")
	@WithPermission("WORKSPACE")
	public DistribClone createNewDistribution(Query q) {
		return srv.workspace.newDistribution(q.get("id"));
	}


	@JSON
	@Route("/api/workspace/distribClone/:distId")
	public DistribClone getDistribClone(String id) {
		return srv.workspace.getEditedDistribution(id);
	}

	@Delete
	@JSON
	@Route("/api/workspace/distribClone/:distId")
	@WithPermission("WORKSPACE")
	public DistribClone deleteDistribClone(String id) {
		return srv.workspace.deleteDistribClone(id);
	}


	@Post
	@JSON
	@Route("/api/workspace/distribClone/:distId")
	@WithPermission("WORKSPACE")
	public DistribClone updateDistribClone(String id) throws Exception {
		log.info("Update distrib clone %s", id);
		// Unknown entries in the posted config are warned about and ignored. IS_RESOLVED is then
		// cleared, so the saved clone counts as unresolved until it is resolved again.
		Config cfg = readPostConfig(S.DistribClone._SCHEMA, JsonConfigParser.UnknownEntryBehaviour.WARN_IGNORE, true);
		S.DistribClone.IS_RESOLVED.set(cfg, false);
		return srv.workspace.updateDistribClone(id, cfg);
	}


	@Post
	@JSON
	@Route("/api/workspace/distribClone/:distId/resolve")
	@WithPermission("WORKSPACE")
	public DistribClone resolveDistribClone(String id) {
		DistribClone orig = srv.workspace.getEditedDistribution(id);
		// Sets PREVIEW, resolves in place, and returns the same mutated clone.
		orig.setReleaseType(ReleaseType.PREVIEW);
		srv.notif.run("Resolving distribution", act -> srv.modResolver.resolveDistribClone(act, orig, true));
		return orig;
	}

	@Post
	@JSON
	@Route("/api/workspace/distribClone/:distId/publish")
	@WithPermission("REPOSITORY")
	public Distribution publishDistribClone(String id, Map<String, Object> map) {
		DistribClone orig = srv.workspace.getEditedDistribution(id);
		String version = (String) map.get("version");
		String notes = (String) map.get("releaseNotes");

		// Release notes are set on the clone before the activity starts; the version comes from
		// the posted map.
		orig.setReleaseNotes(notes);

		return srv.notif.function("Publishing distribution (custom workflow)", act -> {
			// The clone is resolved again right before publishing, so the edits since the last
			// resolve are included.
			srv.modResolver.resolveDistribClone(act, orig, true);
			return new DistribPublisher(srv).publishDistribClone(act, orig, version);
		});
	}

	@Post
	@JSON
	@Route("/api/workspace/distribClone/:distId/publishChangeRequest")
	@WithPermission("REPOSITORY")
	public ChangeRequest publishChangeRequest(String id, Query q) {
		DistribClone orig = srv.workspace.getEditedDistribution(id);
		return srv.notif.function("Resolving distribution to publish change request", act -> {
			srv.modResolver.resolveDistribClone(act, orig, true);
			String version = orig.getRelease();
			// The target release is looked up by the clone's release name. allowDowngrade defaults
			// to false when absent.
			Release release = repo.getDistribution(orig.getDistributionId()).getRelease(version);
			DistribPublisher publisher = new DistribPublisher(srv);
			return publisher.publishChangeRequest(release, orig, q.getBool("allowDowngrade", false));
		});
	}

	@Post
	@JSON
	@Route("/api/workspace/distribClone/:distId/commitVariantEdition")
	@WithPermission("REPOSITORY")
	public Distribution commitVariantEdition(String id) {
		DistribClone clone = srv.workspace.getEditedDistribution(id);
		return srv.notif.function("Resolving distribution to apply new variants", act -> {
			srv.modResolver.resolveDistribClone(act, clone, true);
			String version = clone.getRelease();
			DistributionInfo distribution = repo.getDistribution(clone.getDistributionId());
			Release release = distribution.getRelease(version);

			//check the distribClone is an edition with variants
			if (!clone.isVariantEdition()) {
				throw new IllegalStateException("Invalid request");
			}
			
			// Variants are written first to the latest build, then to the release. The clone is
			// removed after that, and all of it happens in one transaction committed at the end.
			Distribution last = release.getLatestBuild();
			return repo.gt().trx().exec(trx -> {
				//first overwrite the variants of the latest build
				trx.addDir(last.getDir());
				copyVariants(last.asConfig().clone(), clone, last.getFile());
				
				//then overwrite the variants of the currently edited release 
				trx.addDir(release.getFile());
				copyVariants(release.asConfig().clone(), clone, release.getFile());
				
				//then delete the temporary distribution workspace
				trx.addDir(clone.getDir());
				srv.workspace.deleteDistribClone(clone.getId());
				repo.fireUpdate(DistributionInfo.class, distribution);
				trx.commit("Editing variants in %s", last.getVersion());
				// The latest build is read again after the commit instead of returning `last`.
				return release.getLatestBuild();
			});
		});
	}

	/**
	 * Replaces every variant node in `cfg` with the clone's variant nodes, then writes the result
	 * as XML to `file`.
	 */
	private static void copyVariants(Config cfg, DistribClone clone, File file) {
		cfg.removeNodes("variant");
		clone.asConfig().streamNodes("variant").forEach(node -> cfg.addNode("variant", node) );
		cfg.saveAsXml(file);
	}


	@Route("/api/pruneRepo")
	@WithPermission("INSTALL")
	@Post
	@JSON
	public Object pruneRepo(Request r) throws Exception {

		// Options are booleans, and a missing key counts as false, so an empty body fails the
		// first check.
		Map<String, Boolean> options = Json.readMap(r);

		boolean all = options.getOrDefault("all", false);
		boolean onlyJars = options.getOrDefault("onlyJars", false);
		boolean onlyPackages = options.getOrDefault("onlyPackages", false);
		boolean onlyModules = options.getOrDefault("onlyModules", false);
		boolean dryRun = options.getOrDefault("dryRun", false);
		boolean force = options.getOrDefault("force", false);

		boolean scanCustomers = options.getOrDefault("scanCustomers", false);
		
		// Exactly one of `all` or the only* flags is accepted. Example: all=true with
		// onlyJars=true, or nothing set, is rejected, while onlyJars=true alone passes.
		if (all == (onlyPackages || onlyJars || onlyModules)) {
			throw new IllegalArgumentException("Should have either all or any onlyXXX option selected");
		}
		// Exactly one of dryRun or force must be true; dryRun is passed on to the analyzer.
		if (dryRun == force) {
			throw new IllegalArgumentException("Should have either dryRun or force option selected");
		}
		
		if (all) {
			onlyModules =  onlyJars = onlyPackages = true;
		}

		// The analysis and its printed report come before any deletion. The report returned is
		// read after the deletions have run.
		RepoAnalyzer ra = new RepoAnalyzer(srv.getRepository(), new JarRepoAnalyzer(srv.opt.getPsrvJarCache().toPath()), dryRun, scanCustomers);
		ra.analyze();
		ra.printReport();

		if (onlyModules) {
			ra.deleteUnreferencedModules();
		}
		if (onlyPackages) {
			ra.deleteUnreferencedPackages();
		}
		if (onlyJars) {
			ra.deleteUnreferencedJars();
		}
		return ra.getReport();
	}
}
