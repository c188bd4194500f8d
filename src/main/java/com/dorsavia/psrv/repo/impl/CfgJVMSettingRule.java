/*
 * Exposes one JVM setting rule stored in a Config; each getter reads the config afresh on every
 * call, with nothing cached.
 */
package com.dorsavia.psrv.repo.impl;

import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.psrv.repo.JVMSettingRule;

import java.util.List;
import java.util.Set;

public class CfgJVMSettingRule implements JVMSettingRule {
    private final Config cfg;

    public CfgJVMSettingRule(Config cfg) {
        this.cfg = cfg;
    }

    @Override public int getMinJdk() { return S.JVMSettingRule.MIN_JDK.getInt(cfg); }

    @Override public Set<String> getCompatibleSystems() { return S.JVMSetting.rule.COMPATIBLE_SYSTEMS.getSet(cfg);
    }

    @Override public List<String> getArgs() {
        // Uses the same splitting as CfgProcess: whitespace-separated tokens, and an empty list
        // when the property is unset or empty.
        return CfgProcess.getArgs(cfg, S.JVMSettingRule.ARGS);
    }
}
