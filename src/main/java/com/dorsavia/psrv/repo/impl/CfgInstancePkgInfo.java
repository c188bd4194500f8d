/*
 * Holds a module's packaging rules in a Config that is renamed packagingInfo. The rules cover
 * visibility and renaming flags, plugging defaults, an instance limit, the incompatible, plugged
 * and unplugged module sets, and a settable label, description and category. The set getters
 * return new HashSets, so callers can change the result without touching the Config. clone() wraps
 * a cloned Config in a new instance.
 */
package com.dorsavia.psrv.repo.impl;

import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.util.IndentUtil;
import com.dorsavia.psrv.repo.InstancePkgInfo;

import java.util.HashSet;
import java.util.Set;

public class CfgInstancePkgInfo extends OnSaveTool implements InstancePkgInfo {

	protected Config cfg ;

	public CfgInstancePkgInfo(Config cfg) {
		this.cfg = cfg;
		// Renames the Config passed in, so the caller's object also carries the packagingInfo name
		// from here on.
		this.cfg.setName("packagingInfo");
	}

	@Override public boolean isHidden() {
		return S.InstancePkgInfo.HIDDEN.get(cfg);
	}

	@Override public boolean isHiddenNodes() {	return S.InstancePkgInfo.HIDDEN_NODES.get(cfg); }

	@Override public boolean isAllowRenaming() {
		return S.InstancePkgInfo.ALLOW_RENAMING.get(cfg);
	}

	@Override public boolean isPluggedByDefault() {
		return S.InstancePkgInfo.PLUG_BY_DEFAULT.get(cfg);
	}

	@Override public int getMaxInstances() {
		return S.InstancePkgInfo.MAX_INSTANCES.get(cfg);
	}

	@Override public Set<String> getIncompatibleModules() {
		// Copying into a HashSet drops duplicate module names and loses the stored order.
		return new HashSet<>(S.InstancePkgInfo.INCOMPATIBLE_MODULES.getList(cfg));
	}

	@Override
	public Set<String> getPluggedModules() {
		return new HashSet<>(S.InstancePkgInfo.PLUGGED_MODULES.getList(cfg));
	}

	@Override
	public Set<String> getUnpluggedModules() {
		return new HashSet<>(S.InstancePkgInfo.UNPLUGGED_MODULES.getList(cfg));
	}

	@Override
	public Config asConfig() {
		return cfg;
	}

	/* (non-Javadoc)
	 * @see com.dorsavia.psrv.repo.InstancePkgInfo#getLabel()
	 */
	@Override
	public String getLabel() {
		return S.InstancePkgInfo.LABEL.get(cfg);
	}

	/* (non-Javadoc)
	 * @see com.dorsavia.psrv.repo.InstancePkgInfo#getDescription()
	 */
	@Override
	public String getDescription() {
		// Every read passes through IndentUtil.dedent(), so the text returned can differ from what
		// setDescription() stored.
		return IndentUtil.dedent(S.InstancePkgInfo.DESCRIPTION.get(cfg));
	}

	/* (non-Javadoc)
	 * @see com.dorsavia.psrv.repo.InstancePkgInfo#getCategory()
	 */
	@Override
	public String getCategory() {
		return S.InstancePkgInfo.CATEGORY.get(cfg);
	}

	/* (non-Javadoc)
	 * @see com.dorsavia.psrv.repo.InstancePkgInfo#setDescription(java.lang.String)
	 */
	@Override
	public void setDescription(String description) {
		// Setters only change the Config; save() below does nothing.
		S.InstancePkgInfo.DESCRIPTION.set(cfg, description);
	}

	/* (non-Javadoc)
	 * @see com.dorsavia.psrv.repo.InstancePkgInfo#setCategory(java.lang.String)
	 */
	@Override
	public void setCategory(String category) {
		S.InstancePkgInfo.CATEGORY.set(cfg, category);
	}

	/* (non-Javadoc)
	 * @see com.dorsavia.psrv.repo.InstancePkgInfo#setLabel(java.lang.String)
	 */
	@Override
	public void setLabel(String label) {
		S.InstancePkgInfo.LABEL.set(cfg, label);
	}

	@Override
	public void save() {

	}

	@Override
	public InstancePkgInfo clone() {
		// The constructor runs again on the clone, so the clone is also renamed packagingInfo.
		return new CfgInstancePkgInfo(this.cfg.clone());
	}


}
