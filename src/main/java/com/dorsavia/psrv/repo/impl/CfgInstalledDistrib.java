/*
 * Reads an installed distribution's id, non-official id, version and official flag from a Config.
 * It renders them as XML under a distribVersion root, or as id-version text such as core-3.1 for
 * id core and version 3.1.
 */
package com.dorsavia.psrv.repo.impl;

import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.psrv.repo.InstalledDistrib;

abstract public class CfgInstalledDistrib implements InstalledDistrib, S.InstalledDistrib {

	protected final Config cfg;

	public CfgInstalledDistrib(Config cfg) {
		this.cfg = cfg;
	}

	@Override
	public String getId() {
		return ID.get(cfg);
	}

	@Override
	public String getNonOfficialId() {
		return NON_OFFICIAL_ID.get(cfg);
	}

	@Override
	public Config asConfig() {
		return cfg;
	}

	@Override
	public String getVersion() {
		return VERSION.get(cfg);
	}

	@Override
	public boolean isOfficial() {
		return OFFICIAL.get(cfg);
	}

	@Override
	public String toXML() {
		return cfg.toXML("distribVersion");
	}

	@Override
	public String toString() {
		return getId() + "-" + getVersion();
	}
}
