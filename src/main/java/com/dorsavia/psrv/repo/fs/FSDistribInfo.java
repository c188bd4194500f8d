/*
 * Stores a distribution's metadata in distrib-info.xml, its published versions as entries in the
 * same folder, and its releases under releases. Publishing turns a clone's config into a new
 * version by stripping edit-only flags. Release updates, deletions and forks are wrapped in
 * commits through the repository's git helper, so the files and the history change together.
 * Version and release lists are ordered highest revision first, which getLatestVersion relies on.
 */
package com.dorsavia.psrv.repo.fs;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.dorsavia.fmk2.util.FSCollectionIfc;
import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.psrv.api.util.RevisionComparator;
import com.dorsavia.psrv.repo.DistribClone;
import com.dorsavia.psrv.repo.Distribution;
import com.dorsavia.psrv.repo.DistributionInfo;
import com.dorsavia.psrv.repo.Release;
import com.dorsavia.psrv.repo.ReleaseType;
import com.dorsavia.psrv.repo.Repository;
import com.dorsavia.psrv.repo.impl.CfgDistribInfo;
import com.dorsavia.psrv.repo.impl.S;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

@JsonSerialize(as = DistributionInfo.class)
public class FSDistribInfo extends CfgDistribInfo {

	private final File dir;
	private final Repository repo;
	private final FSCollectionIfc<Distribution> versions;
	private final FSCollectionIfc<Release> releases;

	public FSDistribInfo(FS fs, File dir, Config cfg, Repository repo) {
		super(cfg);
		this.dir = dir;
		this.repo = repo;
		this.versions = fs.distribVersions(dir);
		this.releases = fs.releases(getId(), new File(dir, "releases"), repo);
	}
	
	@Override
	public Collection<Distribution> getVersions() {
		return versions
				.getAllIds()
				.stream()
				.sorted(Collections.reverseOrder(new RevisionComparator()))
				.map(versions::get).collect(Collectors.toList());
	}

	
	@Override
	public Collection<String> getVersionStrings() {
		return versions
				.getAllIds()
				.stream()
				.sorted(Collections.reverseOrder(RevisionComparator.INSTANCE))
				.collect(Collectors.toList());
	}
	

	@Override
	public Collection<String> getVersionStringsUnsorted() {
		return versions.getAllIds();
	}


	@Override
	public List<String> getReleaseNames() {
		return releases
				.getAllIds()
				.stream()
				.sorted(Collections.reverseOrder(RevisionComparator.INSTANCE))
				.collect(Collectors.toList());
	}

	@Override
	public Release getRelease(String version, boolean strict) {
		return releases.get(version, strict);
	}
	
	@Override
	public List<Release> getReleases() {
		// Follows the same highest-first order as getReleaseNames.
		return getReleaseNames()
				.stream()
				.map(this::getRelease)
				.collect(Collectors.toList());
	}


	@Override
	public Release createRelease(Config cfg) {
		return releases.addFromConfig(cfg);
	}

	@Override
	public void updateRelease(Release release) {
		// The update runs inside commitDir, so the rewritten release folder is committed in one
		// step.
		repo.gt().commitDir(release.getDir(), () -> {
			releases.update(release.getVersion(), release);
		}, "Update release %s", release);
	}

	@Override
	public void deleteRelease(Release r) {
		repo
		.gt()
		.run(trx -> {
			// Each version listed by the release is deleted and its folder added to the same
			// transaction. All removals therefore land in one commit together with the release
			// folder removal.
			for (String version : r.getVersionStrings()) {
				deleteVersion(version);
				trx.addDir(new File(dir, version));
			}
		})
		.addDir(r.getDir(), () -> releases.remove(r.getVersion()))
		.commit("Delete release %s-%s", r.getDistributionId(), r.getVersion());
	}

	
	@Override
	public void save() {
		cfg.saveAsXml(new File(dir, "distrib-info.xml"));
		fireOnSave();
	}
	
	@Override
	public Distribution getLatestVersion() {
		Collection<String> versions = getVersionStrings();
		// Versions are sorted highest first, so the first id is the latest. With no versions the
		// result is null.
		if (versions.isEmpty()) {
			return null;
		}
		
		return getVersion(versions.iterator().next());
	}

	@Override
	public Distribution publishVersion(DistribClone clone, String version) {
		clone.setVersion(version);
		// A cloned config is published, so the stripping in the other publishVersion leaves the
		// clone itself untouched. Computed deps are copied afterwards because the new version's
		// folder is known only once the version is added.
		Distribution added = publishVersion(clone.asConfig().clone(), version);
		clone.copyComputedDeps(added.getDir());
		return added;
	}
	
	
	public Distribution publishVersion(Config cfg, String version) {
		// Edit-state flags, the id, the build and the per-node modified markers are removed before
		// the config is stored as a version.
		S.DistribClone.IS_CHANGE_REQUEST.remove(cfg);
		S.DistribClone.IS_VARIANT_EDITION.remove(cfg);
		S.DistribClone.IS_RESOLVED.remove(cfg);
		cfg.remove("id");
		cfg.remove("build");
		cfg.streamNodes("versionLock").forEach(S.VersionLock.IS_MODIFIED::remove);
		cfg.streamNodes("packageRule").forEach(S.PackageRule.IS_MODIFIED::remove);
		versions.addFromConfig(version, cfg);
		return versions.get(version);
	}

	@Override
	public Release forkRelease(Release release, String newVersion) {
		if (hasVersion(newVersion)) {
			throw new IllegalStateException("Already have release " + newVersion);
		}

		Config rel = release.asConfig().clone();
		// The forked release starts without tickets or notes and carries the new version.
		rel.removeNodes("ticket");
		S.Release.VERSION.set(rel, newVersion);
		S.Release.NOTES.remove(rel);
		Release res = createRelease(rel);
		
		repo
		.gt()
		.trx()
		.addDir(res.getDir())
		.run(trx -> {
			Distribution build = release.getLatestBuild();
			
			Config dis = build.asConfig().clone();
			// The first build of the fork gets a DEV version: forking into 2.1 creates build
			// 2.1.DEV1 and records the source build's version as its original version.
			String buildVersion = newVersion + ".DEV1";
			S.Distribution.VERSION.set(dis, buildVersion);
			S.DistribClone.RELEASE.set(dis, newVersion);
			S.Distribution.TYPE.set(dis, ReleaseType.DEV);
			S.Distribution.ORIG_VERSION.set(dis, build.getVersion());
			Distribution newBuild = versions.addFromConfig(buildVersion, dis);
			
			// The new build's folder joins the transaction that already holds the release folder,
			// so both are committed together.
			trx.addDir(newBuild.getDir());
		})
		.commit("Fork release %s into %s", release.getVersion(), newVersion);
		
		// Listeners are notified with a fresh lookup of this distribution from the repository.
		repo.fireUpdate(DistributionInfo.class, repo.getDistribution(getId()));
		return res;
	}

	
	@Override
	public Distribution getVersion(String version, boolean strict) {
		return versions.get(version, strict);
	}

	@Override
	public boolean hasVersion(String version) {
		return versions.hasItem(version);
	}

	@Override
	public void deleteVersion(String version) {
		versions.remove(version);
	}

	@Override
	public File getDir() {
		return dir;
	}



}
