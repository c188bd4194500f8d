/*
 * Create, read, update and delete JVM settings, plus the ids applied by default.
 */
package com.dorsavia.psrv.repo;

import com.dorsavia.fmk2.util.cfg.Config;

import java.io.File;
import java.util.Collection;

public interface JVMSettingsManager {
    Collection<JVMSetting> getSettings();
    JVMSetting addSetting(Config config);
    JVMSetting updateSetting(String id, Config config);
    JVMSetting deleteSetting(String id);
    /**
     * Ids of settings marked apply-by-default, in the order getSettings yields them.
     */
    default String[] getDefaultJvmSettingIds() {
        return getSettings().stream().filter(s->s.isApplyByDefault()).map(JVMSetting::getId).toArray(String[]::new);
    }
    boolean hasSetting(String id);
    JVMSetting getSetting(String id);
    File getDirectory();
}
