/*
 * Wraps a RestTool in typed calls against the server's HTTP API. Each method builds its URL from
 * fixed paths or Urls helpers and turns the reply into a Config-backed object such as
 * RestProcessGroup, RestPackageClone, RestDistribClone or RestRepoPackage. The constructor creates
 * one RestRepository, one RestEnvironment and one RestWorkspace, each given this instance so that
 * all requests share the same RestTool. Apart from these final fields the methods keep no state,
 * and exceptions from the RestTool reach the caller.
 */
package com.dorsavia.psrv.rest;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.dorsavia.fmk2.util.ExceptUtils;
import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.PtyConfig;
import com.dorsavia.fmk2.util.cfg.Schema;
import com.dorsavia.fmk2.util.cfg.util.Configs;
import com.dorsavia.fmk2.util.cfg.util.JsonSchemaParser;
import com.dorsavia.fmk2.util.rest.RestTool;
import com.dorsavia.psrv.common.Urls;
import com.dorsavia.psrv.http.AppStatus;
import com.dorsavia.psrv.repo.RepoPackage;
import com.dorsavia.psrv.repo.VersionedPackage;
import com.dorsavia.psrv.repo.impl.S;
import com.dorsavia.psrv.util.FileUtil;
import com.dorsavia.psrv.util.Maps;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;

/**
Mirrors the PSRV REST API, providing a flat object API.
 */
@Deprecated
public class RestApi {

  /**
   * Schema used to parse every distribution-clone reply here, in editDistribution, createDist and
   * publishVersion.
   */
  public static final Schema DISTRIB_CLONE_SCHEMA = S.DistribClone._SCHEMA;

  public final RestTool rest;
  public final RestRepository repo;
  public final RestEnvironment env;
  public final RestWorkspace workspace;

  public RestApi(RestTool rest) {
    // Must be assigned before the sub-objects below are built, because RestEnvironment copies
    // api.rest in its constructor and would otherwise hold null.
    this.rest = rest;
    this.repo = new RestRepository(this);
    this.env = new RestEnvironment(this);
    this.workspace = new RestWorkspace(this);
  }

  /** Checks out a customer environment into a new environment */
  public void checkOutCustomerEnv(String customerId, String customerEnvName, String destEnvName) {
    // The three values go into the query string exactly as given, and the request body is null.
    rest.post("/api/envManager/checkOut?customerId=" + customerId + "&src=" + customerEnvName + "&dst=" + destEnvName, null);
  }

  public byte[] exportDistrib(String id) {
    return rest.getBytes("/api/export/distribution/" + id);
  }

  /**
   * The archive is read locally with FileUtil.readZipEntries before uploadBinary is called, so any
   * exception from that read stops the upload.
   */
  public void uploadServicePack(byte[] zip) throws IOException {
    // fast archive check
    FileUtil.readZipEntries(zip);

    rest.uploadBinary("/api/repository/uploadServicePack", zip);
  }

  /**
   * keyValues alternate key and value. For example, clonePackage("p", "1.0", "name", "x") posts
   * {name: x} to the clone URL of package p at version 1.0, and the reply map becomes a
   * RestProcessGroup.
   */
  public RestProcessGroup clonePackage(String pkg, String version, String ... keyValues) {
    Map<String, Object> rep = rest.postMap(
      Urls.VERSIONED_PACKAGE(pkg, version) + "/clone"
      , Configs.create((Object[]) keyValues).toStringMap()
    );
    return new RestProcessGroup(this, new PtyConfig(rep));
  }

  public RestPackageClone editPackage(String pkg, String ... keyValues) {
    // Uses the same key/value convention as clonePackage, and the reply map backs both the
    // PtyConfig and the raw map handed to RestPackageClone.
    Map<String, Object> rep = rest.postMap(
      "/api/repository/package/" + pkg + "/edit"
      , Configs.create((Object[]) keyValues).toStringMap()
    );
    return new RestPackageClone(this, new PtyConfig(rep), rep);
  }

  public RestDistribClone editDistribution(String id, String version) {
    // The version travels as a query parameter with a null body, and the reply is parsed against
    // DISTRIB_CLONE_SCHEMA.
    Config cfg = rest.postAndGetConfig(Urls.DISTRIB_INFO(id) + "/edit?version=" + version, null, DISTRIB_CLONE_SCHEMA);
    return new RestDistribClone(cfg, repo, this);
  }

  public Schema getSchema(String url) {
    // Each call builds a new ObjectMapper with JsonSchemaParser registered for Schema, so no
    // mapper state carries over between calls.
    ObjectMapper MAPPER = new ObjectMapper();
    SimpleModule mod = new SimpleModule();
    mod.addDeserializer(Schema.class, new JsonSchemaParser());
    MAPPER.registerModule(mod);

    try {
      return MAPPER.readValue(rest.getBytes(url), Schema.class);
    } catch (IOException e) {
      ExceptUtils.throwAsUnchecked(e);
      // This null is returned only if throwAsUnchecked returns normally.
      return null;
    }
  }

  public RepoPackage getPackage(String id) {
    // The package is fetched by id and parsed against the RepoPackage schema before it is wrapped.
    return new RestRepoPackage(this, rest.getConfig("/api/repository/package/" + id, S.RepoPackage._SCHEMA));
  }

  public void deleteVersionedPackage(VersionedPackage p) throws Exception {
    rest.delete(Urls.VERSIONED_PACKAGE(p.getPackageId(), p.getVersion()));
  }

  public  Collection<Map<String, ?>> getRepoDistributions() {
    // The raw cast leaves element types unchecked, so a caller that reads an element as a Map gets
    // a ClassCastException only at that point if it is not one.
    return (Collection) rest.getList("/api/repository/distribution");
  }

  /**
   * The id goes in the query with no body, and the clone is built only from the server's reply.
   */
  public RestDistribClone createDist(String id) {
    return new RestDistribClone(
      rest.postAndGetConfig("/api/workspace/distribClone?id=" + id, null, DISTRIB_CLONE_SCHEMA),
      repo, this
    );
  }

  /**
   * Version and notes go in the body as a two-entry map. The reply is parsed with the
   * distribution-clone schema and wrapped as a RestDistribution tied to repo.
   */
  public RestDistribution publishVersion(String cloneId, String version, String notes) throws Exception {
    return new RestDistribution(
      rest.postAndGetConfig("/api/workspace/distribClone/" + cloneId + "/publish",
        Maps.mapify("version", version, "notes", notes), DISTRIB_CLONE_SCHEMA
      ),
      repo
    );
  }

  public AppStatus getAppStatus() {
    // The status reply is deserialised directly into AppStatus rather than into a Config.
    return rest.getJSON("/api/getStatus", AppStatus.class);
  }

}
