/*
 * Presents a repository package on a remote server; version data is fetched by a fresh request on
 * each call rather than read from the inherited cfg.
 */
package com.dorsavia.psrv.rest;

import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.psrv.common.Urls;
import com.dorsavia.psrv.repo.PackageClone;
import com.dorsavia.psrv.repo.VersionedPackage;
import com.dorsavia.psrv.repo.impl.CfgRepoPackage;
import com.dorsavia.psrv.repo.impl.S;

import java.io.File;
import java.util.Collection;
import java.util.Map;

public class RestRepoPackage extends CfgRepoPackage {
	private final RestApi api;

	public RestRepoPackage(RestApi api, Config cfg) {
		super(cfg);
		this.api = api;
	}

	@Override
	public Collection<String> getVersions() {
		// One GET per call; the "versions" entry of the reply is returned as is, through an
		// unchecked cast.
		Map<String, Object> map = api.rest.getMap("/api/repository/package/" + getId());
		return (Collection) map.get("versions");
	}

	@Override
	public VersionedPackage publishVersion(PackageClone pkg, String version, String notes) throws Exception {
		throw new IllegalStateException("TODO");
	}

	@Override
	public VersionedPackage getVersion(String version, boolean strict) {
		// Each call fetches the version's config from the path built by Urls.VERSIONED_PACKAGE,
		// reads it with the versioned-package schema and wraps it in a new RestVersionedPackage.
		return new RestVersionedPackage(api, api.rest.getConfig(Urls.VERSIONED_PACKAGE(getId(), version),
				S.VersionedPackage._SCHEMA));
	}

	@Override
	public void deleteVersion(String version) {
	}

	@Override
	public void update(VersionedPackage vp, Config req) {
	}

	@Override
	public File getDir() {
		throw new IllegalStateException("N/A");
	}
}
