/*
 * Loads one installed extension version from the ext.xml file in its version directory. Version,
 * type, distribution version and version locks are answered from that Config. The id is not read
 * from the file but taken from the name of the directory above the version directory. The
 * conflicts and the default flag are fixed when the object is built.
 */
package com.dorsavia.psrv.repo.impl;

import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.util.Configs;
import com.dorsavia.psrv.depman.ExtVersionedModule;
import com.dorsavia.psrv.repo.ExtConflicts;
import com.dorsavia.psrv.repo.VersionLock;
import com.dorsavia.psrv.repo.VersionedExtension;
import com.dorsavia.psrv.repo.VersionedModule;

import java.nio.file.Path;
import java.util.List;

public class CfgExtension implements VersionedExtension, S.Extension {

	protected final Config cfg;
	private final Path dir;
	private final ExtConflicts conflicts;
	private final boolean isDefault;

	public CfgExtension(Path versionDir, ExtConflicts versionConflicts, boolean isDefaultVersion) {

		this.cfg = readConfig(versionDir);
		this.dir = versionDir;
		this.conflicts = versionConflicts;
		this.isDefault = isDefaultVersion;
	}

	private static Config readConfig(Path base) {
		// versionDir must have a named parent directory. For example, a version directory
		// .../ext/foo/2.0 gives the id foo, which is set over any id written in ext.xml.
		Config config = Configs.parseXml(base.resolve("ext.xml").toFile());
		// hack ID into config
		S.Extension.ID.set(config, base.getParent().getFileName().toString());
		return config;
	}

	@Override
	public String getId() {
		return ID.get(cfg);
	}

	@Override
	public VersionedModule getModule() {
		// A new module object wrapping the version directory is created on each call.
		return new ExtVersionedModule(dir);
	}

	@Override
	public String getVersion() {
		return S.Extension.VERSION.get(cfg);
	}

	@Override
	public String getType() {
		return S.Extension.TYPE.get(cfg);
	}

	@Override
	public String getDistribVersion() {
		return S.Extension.DISTRIB_VERSION.get(cfg);
	}

	@Override
	public List<VersionLock> getVersionLocks() {
		return VersionLockUtil.getVersionLocks(cfg);
	}

	@Override
	public ExtConflicts getConflicts() {
		return conflicts;
	}

	public boolean isDefault() {
		return isDefault;
	}
}
