/*
 * Describes a named set of JVM arguments stored in a Config: base arguments plus rule nodes that
 * replace them for a minimum JDK version and an optional set of systems. getArgs(int, String)
 * picks the effective arguments by walking the rules, which getRules() returns sorted by minimum
 * JDK.
 */
package com.dorsavia.psrv.repo.impl;

import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.psrv.common.Urls;
import com.dorsavia.psrv.repo.JVMSetting;
import com.dorsavia.psrv.repo.JVMSettingRule;

import java.io.File;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class CfgJVMSetting implements JVMSetting, S.JVMSetting {

	private final Config cfg;

	public CfgJVMSetting(Config cfg) {
		this.cfg = cfg;
	}

	@Override
	public String getId() {
		return ID.get(cfg);
	}

	@Override
	public String getName() {
		return NAME.get(cfg);
	}

	@Override
	public String getDescription() {
		return DESCRIPTION.get(cfg);
	}

	@Override
	public boolean isDeprecated() {
		return DEPRECATED.getBool(cfg);
	}

	@Override
	public String getReplacementId() {
		return REPLACEMENT_ID.get(cfg);
	}

	@Override
	public List<String> getArgs() {
		return CfgProcess.getArgs(cfg, S.JVMSetting.ARGS);
	}

	@Override
	public List<String> getArgs(int jdkVersion, String system) {
		// The base arguments apply when no rule matches. For example, with rules at min JDK 8 and
		// 11, JDK 17 matches both and gets the 11 rule's arguments, JDK 9 gets the 8 rule's, and
		// JDK 7 keeps the base arguments.
		List<String> res = getArgs();
		// rules are sorted by min JDK, so the last matching rule wins
		for(JVMSettingRule r:getRules()){
			if(jdkVersion >= r.getMinJdk()
					&& isSystemCompatible(system, r.getCompatibleSystems())
			)
				res = r.getArgs();
		}
		return res;
	}

	private static boolean isSystemCompatible(String system, Set<String> compatibleSystems) {
		// An empty system set means the rule fits every system.
		return compatibleSystems.isEmpty() || compatibleSystems.contains(system);
	}

	@Override
	public List<JVMSettingRule> getRules() {
		// Each call wraps the rule nodes anew. The stream sort is stable, so rules with equal min
		// JDK keep their Config order, and the later one wins in getArgs().
		return cfg
				.streamNodes("rule").map(CfgJVMSettingRule::new)
				.sorted(Comparator.comparing(JVMSettingRule::getMinJdk))
				.collect(Collectors.toList());
	}

	@Override
	public boolean isApplyByDefault() {
		return APPLY_BY_DEFAULT.get(cfg);
	}

	@Override
	public String getUrl() {
		return Urls.JVM_SETTING(getId());
	}

	@Override
	public String toXML() {
		return cfg.toXML(cfg.getName());
	}

	@Override
	public File getDir() {
		return null;
	}

	public void update(Config config) {
		// Writes the given Config into the wrapped one, so later getters read the updated values.
		config.dumpInto(cfg);
	}

}
