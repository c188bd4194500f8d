/*
 * Implements JVMSettingsManager over the REST API's JVM setting routes, which list, add, patch and
 * delete settings, and wraps each reply in a CfgJVMSetting. Exceptions from the RestTool are
 * rethrown through ExceptionUtils.asRuntime. Looking up a setting by id fetches the full list each
 * time, so its cost grows with the number of settings.
 */
package com.dorsavia.psrv.rest;

import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.util.Configs;
import com.dorsavia.psrv.common.Urls;
import com.dorsavia.psrv.repo.JVMSetting;
import com.dorsavia.psrv.repo.JVMSettingsManager;
import com.dorsavia.psrv.repo.impl.CfgJVMSetting;
import com.dorsavia.psrv.repo.impl.S;
import com.dorsavia.util.ExceptionUtils;

import java.io.File;
import java.util.Collection;
import java.util.Map;
import java.util.stream.Collectors;

public class RestJVMSettingsManager implements JVMSettingsManager {

  private final RestApi api;

  public RestJVMSettingsManager(RestApi api) {
    this.api = api;
  }

  @Override public Collection<JVMSetting> getSettings() {
    try {
      // Each element is cast to a map and wrapped under the root name jvmSetting before it becomes
      // a CfgJVMSetting.
      return api.rest.getList("/api/repository/jvmSetting").stream()
        .map(o -> (Map) o)
        .map(m -> Configs.fromMap("jvmSetting", m))
        .map(cfg -> new CfgJVMSetting(cfg))
        .collect(Collectors.toList());
    } catch (Exception e) {
      throw ExceptionUtils.asRuntime(e);
    }
  }

  @Override public JVMSetting getSetting(String id) {
    // The server has no GET route for one setting: it is picked from the list.
    return getSettings().stream().filter(s -> id.equals(s.getId())).findFirst().get();
  }

  @Override public File getDirectory() {
    throw new RuntimeException("N/A");
  }

  @Override public JVMSetting addSetting(Config cfg) {
    try {
      return new CfgJVMSetting(api.rest.postAndGetConfig("/api/repository/jvmSetting", cfg, S.JVMSetting._SCHEMA));
    } catch (Exception e) {
      throw ExceptionUtils.asRuntime(e);
    }
  }

  @Override public JVMSetting updateSetting(String id, Config cfg) {
    try {
      // Sent as PATCH rather than POST to the setting's own URL, and the reply is read with the
      // JVMSetting schema.
      return new CfgJVMSetting(api.rest.patchAndGetConfig(Urls.JVM_SETTING(id), cfg, S.JVMSetting._SCHEMA));
    } catch (Exception e) {
      throw ExceptionUtils.asRuntime(e);
    }
  }

  @Override public JVMSetting deleteSetting(String id) {
    try {
      // The delete reply is cast to a map and wrapped, so the returned setting reflects what the
      // server sends back.
      Config delete = Configs.fromMap("foo", (Map) api.rest.delete(Urls.JVM_SETTING(id)));
      return new CfgJVMSetting(delete);
    } catch (Exception e) {
      throw ExceptionUtils.asRuntime(e);
    }
  }

  @Override public boolean hasSetting(String id) {
    throw new IllegalStateException("TODO");
  }
}
