/*
 * Groups the environment calls of the REST API: creating and reading processes and module
 * instances, installing a package version as a process group, and listing or updating hosts. Each
 * method sends one request through the shared RestTool and wraps the reply in a Rest or Cfg
 * object. Processes and instances are built with the /api/env base path. The Atx variants first
 * parse command-line-style text with Configs.parseATX and then post the result.
 */
package com.dorsavia.psrv.rest;

import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.PtyConfig;
import com.dorsavia.fmk2.util.cfg.util.Configs;
import com.dorsavia.fmk2.util.rest.RestTool;
import com.dorsavia.psrv.common.Urls;
import com.dorsavia.psrv.repo.Host;
import com.dorsavia.psrv.repo.impl.CfgHost;
import com.dorsavia.psrv.repo.impl.S;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class RestEnvironment {
  private final RestApi api;
  /**
   * Copied from api.rest at construction, so RestApi must set its rest field before it creates
   * this object.
   */
  private final RestTool rest;

  public RestEnvironment(RestApi api) {
    this.api = api;
    this.rest = api.rest;
  }

  public RestProcess createProcess(Config cfg) throws Exception {
    // The Config is sent as properties rather than JSON, and the reply is parsed with the Process
    // schema.
    Config rep = api.rest.postAndGetConfig("/api/env/process", cfg.toProperties(), S.Process._SCHEMA);
    return new RestProcess("/api/env", api, rep);
  }

  public RestProcess createProcessAtx(String atx) throws Exception {
    // Wraps the single string in an array because parseATX takes several, then delegates to
    // createProcess.
    return createProcess(Configs.parseATX(new String[]{atx}));
  }

  public RestModuleInstance createInstanceAtx(String ... atx) throws Exception {
    Config cfg = Configs.parseATX(atx);
    cfg.setSchema(S.ModuleInstance._SCHEMA); // FIXME ensure consistent handling of Config schemas for repo/env objects
    // Posts JSON text and reads the raw reply as a map, which a PtyConfig then wraps with no
    // schema.
    Map<String, Object> rep = (Map) rest.post("/api/env/instance", cfg.toJSON());
    return new RestModuleInstance("/api/env", api, new PtyConfig(rep));
  }

  public RestProcess getProcess(String id) throws Exception {
    return new RestProcess("/api/env", api, rest.getConfig("/api/env/process/" + id, S.Process._SCHEMA));
  }

  public RestModuleInstance getInstance(String id) {
    // The id is passed both to the RestModuleInstance and into the URL built by Urls.INSTANCE
    // under /api/env.
    return new RestModuleInstance("/api/env", api, id, rest.getConfig("/api/env" +
      Urls.INSTANCE(id)
      , S.ModuleInstance._SCHEMA));
  }

  public RestProcessGroup installPackage(String packageId, String version) throws Exception {
    // Posts an empty JSON object to the package version's clone URL, the same route that
    // RestApi.clonePackage uses; with no schema, the reply is read as a plain Config.
    return new RestProcessGroup(api, rest.postAndGetConfig(
      Urls.VERSIONED_PACKAGE(packageId, version) + "/clone"
      , "{}", null
    ));
  }


  public Collection<Host> getHosts() {
    try {
      List<Object> list = rest.getList("/api/env/host");
      // Each element is cast to a map and wrapped under the root name host; any failure, including
      // a ClassCastException, surfaces as a RuntimeException.
      return list.stream()
        .map(o -> new CfgHost(Configs.fromMap("host", (Map) o))).collect(Collectors.toList());
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public RestProcessGroup getProcessGroup(String id) {
    return new RestProcessGroup(api, rest.getConfig(Urls.PROCESS_GROUP(id), S.ProcessGroup._SCHEMA));
  }

  public void updateHost(Host host) {
    // The full host Config is posted to the host's URL from Urls.ENV_HOST.
    rest.post(Urls.ENV_HOST(host.getId()), host.asConfig());
  }
}
