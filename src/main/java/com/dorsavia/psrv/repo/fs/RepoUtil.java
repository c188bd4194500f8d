/*
 * Turns a file-system instance model into a RepoInstanceImpl. It resolves the module and, when the
 * module names one, its adapter through the repository. Each version is locked for the given
 * distribution and package. The adapter's revision is first taken from the version stored in the
 * model.
 */
package com.dorsavia.psrv.repo.fs;

import com.dorsavia.psrv.api.Dependency;
import com.dorsavia.psrv.api.impl.CfgDependency;
import com.dorsavia.psrv.depman.LockUtil;
import com.dorsavia.psrv.repo.Distribution;
import com.dorsavia.psrv.repo.RepoInstance;
import com.dorsavia.psrv.repo.Repository;
import com.dorsavia.psrv.repo.VersionedModule;

class RepoUtil
{
	static RepoInstance toRepoInstance(FSRepoModuleInstance model, Repository repo, Distribution dis, String packageId)
	{
		VersionedModule module = resolve(repo, dis, packageId, model.getModuleDependency());

		VersionedModule adapter = null;
		CfgDependency dep = (CfgDependency) module.getAdapter();
		if (dep != null) {
			// The model's stored adapter version replaces the revision on the module's adapter
			// dependency before locking. That object is changed in place.
			dep.setRev(model.getAdapterVersion());
			adapter = resolve(repo, dis, packageId, dep);
		}
		return new RepoInstanceImpl(model, module, adapter);
    }

	private static VersionedModule resolve(Repository repo, Distribution dis, String pkgId, Dependency dep)
	{
		return repo.modules().getModule(
				LockUtil.lockVersion(dis, pkgId, dep),
				false);
	}
}
