/*
 * HTTP endpoints for editing package clones in the server's workspace: listing edited
 * distributions and packages, then creating, changing, publishing and deleting clones together
 * with their processes, module instances, instance configs (JSON and XML), plugin configs,
 * schemas, packaging info and schema modifiers. Each route first resolves the clone through
 * srv.workspace.getPackageClone(id), then the process or instance inside it, and applies the
 * change. Most writes then call srv.workspace.fireUpdate(PackageClone.class, pkg) after the
 * change. Every @Post or @Delete route requires the WORKSPACE permission, and the GET routes carry
 * none. Some writes run inside srv.notif.function, which returns the lambda's result as the
 * response.
 */
package com.dorsavia.psrv.http;

import com.dorsavia.fmk2.util.ThrowingConsumer;
import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.Schema;
import com.dorsavia.fmk2.util.cfg.SchemaModifier;
import com.dorsavia.fmk2.util.cfg.util.JsonConfigParser;
import com.dorsavia.psrv.ProcessServer;
import com.dorsavia.psrv.repo.CSUtil;
import com.dorsavia.psrv.repo.DistribClone;
import com.dorsavia.psrv.repo.InstancePkgInfo;
import com.dorsavia.psrv.repo.ModuleInstance;
import com.dorsavia.psrv.repo.PackageClone;
import com.dorsavia.psrv.repo.Process;
import com.dorsavia.psrv.repo.RepoInstance;
import com.dorsavia.psrv.repo.VersionedPackage;
import com.dorsavia.psrv.repo.impl.CfgInstancePkgInfo;
import com.dorsavia.psrv.repo.impl.S;
import com.dorsavia.soa.impl.ibus.util.JsonUtils;

import flak.Query;
import flak.Request;
import flak.annotations.Delete;
import flak.annotations.Post;
import flak.annotations.Route;
import flak.jackson.JSON;
import flak.login.WithPermission;

import java.util.Collection;
import java.util.Map;

/**
 * Path parameters reach each handler as String arguments in the order their placeholders appear in
 * the route. The plugin routes show this: packageId and pluginName receive the :id and :moduleName
 * segments even though the names differ.
 */
public class WorkspaceHandler extends AbstractHandler {

  /**
   * The base class keeps the server as srv, and every route reaches the workspace, the notifier
   * and the module resolver through it.
   */
  public WorkspaceHandler(ProcessServer srv) {
    super(srv);
  }

  @JSON
  @Route("/api/workspace/distribClone")
  public Collection<DistribClone> getEditedDistributions() {
    // Read-only listing; no permission annotation, so any caller that reaches the route gets the
    // collection.
    return srv.workspace.getEditedDistributions();
  }

  @JSON
  @Route("/api/workspace/packageClone")
  public Collection<PackageClone> getEditedPackages() {
    return srv.workspace.getEditedPackages();
  }

  @JSON
  @Route("/api/workspace/packageClone/:id")
  public PackageClone getPackageClone(String id) {
    return srv.workspace.getPackageClone(id);
  }

  @JSON
  @Post
  @Route("/api/workspace/package")
  @WithPermission("WORKSPACE")
  public PackageClone createPackage(Query q) {
    // The new package id comes from the query string, not from a JSON body.
    String id = q.get("id");
    return srv.workspace.newPackage(id);
  }

  @Post
  @JSON
  @Route("/api/workspace/packageClone/:id")
  @WithPermission("WORKSPACE")
  public PackageClone updatePackageClone(String id) throws Exception {
    // The steps run in the order update, save, fireUpdate, so the notification goes out only after
    // the clone has been written by save().
    PackageClone pkg = srv.workspace.getPackageClone(id);
    // The body is parsed against the VersionedPackage schema, because a clone carries the same
    // fields as a published package.
    pkg.update(readPostConfig(S.VersionedPackage._SCHEMA, true));
    pkg.save();
    srv.workspace.fireUpdate(PackageClone.class, pkg);
    return pkg;
  }

  @Delete
  @JSON
  @Route("/api/workspace/packageClone/:id")
  @WithPermission("WORKSPACE")
  public PackageClone deletePackageClone(String id) {
    return srv.workspace.deletePackageClone(id);
  }

  @Post
  @JSON
  @Route("/api/workspace/packageClone/:id/publish")
  @WithPermission("WORKSPACE")
  public VersionedPackage publishPackage(String id, Map<String, Object> req) {
    // Both values are read from the JSON body and cast, so a version sent as a JSON number fails
    // with ClassCastException; a missing key gives null.
    String version = (String) req.get("version");
    String releaseNotes = (String) req.get("releaseNotes");
    // The clone is resolved before the notification starts so its package id can go into the
    // message, for example "Publishing package p1 1.2".
    PackageClone clone = srv.workspace.getPackageClone(id);
    return srv.notif.function("Publishing package " + clone.getPackageId() + " " + version,
        act -> srv.workspace.publishPackage(clone, version, releaseNotes));
  }

  @Route("/api/workspace/packageClone/:id/instance")
  @Post
  @JSON
  @WithPermission("WORKSPACE")
  public ModuleInstance createInstanceInPackage(String id) throws Exception {
    PackageClone pkg = srv.workspace.getPackageClone(id);
    Config cfg = readPostConfig(S.ModuleInstance._SCHEMA, true);
    // The new instance is added through the clone, and listeners are notified with the clone
    // rather than with the instance.
    ModuleInstance instance = pkg.createInstance(cfg);
    srv.workspace.fireUpdate(PackageClone.class, pkg);
    return instance;
  }

  @Route("/api/workspace/packageClone/:id/process")
  @Post
  @JSON
  @WithPermission("WORKSPACE")
  public Process createProcessInPackage(String id) throws Exception {
    PackageClone pkg = srv.workspace.getPackageClone(id);
    Config cfg = readPostConfig(S.Process._SCHEMA, true);
    // The template is cleaned before the process is created; updateProcessInPackage applies the
    // same cleaning, so both paths store the same shape.
    CSUtil.cleanProcessTemplate(cfg);
    Process ps = pkg.createProcess(cfg);
    srv.workspace.fireUpdate(PackageClone.class, pkg);
    return ps;
  }

  @Route("/api/workspace/packageClone/:id/process/:processId")
  @Post
  @JSON
  @WithPermission("WORKSPACE")
  public Process updateProcessInPackage(String id, String processId) throws Exception {
    PackageClone pkg = srv.workspace.getPackageClone(id);
    // The process is looked up before the body is read, so an unknown processId is met before any
    // parsing happens.
    Process ps = pkg.getProcess(processId);
    Config cfg = readPostConfig(S.Process._SCHEMA, true);
    CSUtil.cleanProcessTemplate(cfg);
    // Unlike createProcessInPackage, this path calls save() on the process itself after updating
    // it.
    ps.update(cfg);
    ps.save();
    srv.workspace.fireUpdate(PackageClone.class, pkg);
    return ps;
  }

  @Route("/api/workspace/packageClone/:id/process/:processId")
  @Delete
  @JSON
  @WithPermission("WORKSPACE")
  public Process deleteProcessInPackage(String id, String processId) {
    PackageClone pkg = srv.workspace.getPackageClone(id);
    Process process = pkg.deleteProcess(processId);
    srv.workspace.fireUpdate(PackageClone.class, pkg);
    return process;
  }

  @Route("/api/workspace/packageClone/:id/instance/:instanceId/config")
  @Post
  @JSON
  @WithPermission("WORKSPACE")
  public Config updateInstanceConfigInPackage(String id, String instanceId) throws Exception {
    PackageClone pkg = srv.workspace.getPackageClone(id);
    RepoInstance instance = pkg.getModuleInstance(instanceId);
    // The config is parsed against the instance's own schema with WARN_INCLUDE for unknown
    // entries, while packaging info below uses WARN_IGNORE.
    instance
        .updateConfig(readPostConfig(instance.getSchema(), JsonConfigParser.UnknownEntryBehaviour.WARN_INCLUDE, false));
    srv.workspace.fireUpdate(PackageClone.class, pkg);
    // The response is read back from the instance after the update, so it shows what the instance
    // holds rather than echoing the raw body.
    return instance.getConfig();
  }

  @Route("/api/workspace/packageClone/:id/instance/:instanceId/adapterConfig")
  @Post
  @JSON
  @WithPermission("WORKSPACE")
  public Config updateInstanceAdapterConfigInPackage(String id, String instanceId) {
    return srv.notif.function("Updating adapter config", act -> {
      PackageClone pkg = srv.workspace.getPackageClone(id);
      ModuleInstance instance = pkg.getModuleInstance(instanceId);
      // No schema is passed, so the adapter config is parsed without one.
      instance.updateAdapterConfig(readPostConfig(null, JsonConfigParser.UnknownEntryBehaviour.WARN_INCLUDE, false));
      srv.workspace.fireUpdate(PackageClone.class, pkg);
      return instance.getAdapterConfig();
    });
  }

  @Route("/api/workspace/packageClone/:id/instance/:instanceId/config/xml")
  @Post
  @JSON
  @WithPermission("WORKSPACE")
  public Config updateInstanceConfigInPackageXml(String id, String instanceId,
      Map<String, Object> map) {
    return srv.notif.function("Updating config XML", act -> {
      PackageClone pkg = srv.workspace.getPackageClone(id);
      ModuleInstance instance = pkg.getModuleInstance(instanceId);
      // The XML text travels in the "data" field of the JSON body; if that key is absent, null is
      // passed to updateConfigXml.
      instance.updateConfigXml((String) map.get("data"));
      srv.workspace.fireUpdate(PackageClone.class, pkg);
      return instance.getConfig();
    });
  }

  @Route("/api/workspace/packageClone/:id/instance/:instanceId/adapterConfig/xml")
  @Post
  @JSON
  @WithPermission("WORKSPACE")
  public Config updateInstanceAdapterConfigInPackageXml(String id, String instanceId,
      Map<String, Object> map) {
    return srv.notif.function("Updating adapter config XML", act -> {
      PackageClone pkg = srv.workspace.getPackageClone(id);
      ModuleInstance instance = pkg.getModuleInstance(instanceId);
      instance.updateAdapterConfigXml((String) map.get("data"));
      srv.workspace.fireUpdate(PackageClone.class, pkg);
      return instance.getAdapterConfig();
    });
  }

  /**
   * This GET shares its path with the XML POST above. It returns an empty string instead of null
   * when the instance has no XML.
   */
  @Route("/api/workspace/packageClone/:id/instance/:instanceId/config/xml")
  public String getInstanceConfigInPackageXml(String id, String instanceId) {
    PackageClone pkg = srv.workspace.getPackageClone(id);
    ModuleInstance instance = pkg.getModuleInstance(instanceId);
    String xml = instance.getConfigXml();
    return xml != null ? xml : "";
  }

  @Route("/api/workspace/packageClone/:id/instance/:instanceId/config")
  @JSON
  public Config getInstanceConfigInPackage(String id, String instanceId) {
    PackageClone pkg = srv.workspace.getPackageClone(id);
    ModuleInstance instance = pkg.getModuleInstance(instanceId);
    return instance.getConfig();
  }
  
  @JSON
  @Route("/api/workspace/packageClone/:id/instance/:instanceId/pluginConfig/:moduleName")
  public Config getPluginConfig(String packageId, String instanceId, String pluginName) {
    PackageClone pkg = srv.workspace.getPackageClone(packageId);
    ModuleInstance instance = pkg.getModuleInstance(instanceId);
    return instance.getPluginConfig(pluginName);
  }
  
  @Route("/api/workspace/packageClone/:id/instance/:instanceId/pluginConfig/:moduleName/xml")
  public String getPluginConfigXml(String packageId, String instanceId, String pluginName) {
    PackageClone pkg = srv.workspace.getPackageClone(packageId);
    ModuleInstance instance = pkg.getModuleInstance(instanceId);
    return instance.getPluginConfigXml(pluginName);
  }
  
  @JSON
  @Post
  @Route("/api/workspace/packageClone/:id/instance/:instanceId/pluginConfig/:moduleName")
  @WithPermission("WORKSPACE")
  public Config setPluginConfig(String packageId, String instanceId, String pluginName) throws Exception{
    PackageClone pkg = srv.workspace.getPackageClone(packageId);
    ModuleInstance instance = pkg.getModuleInstance(instanceId);
    Config config = readPostConfig(null, JsonConfigParser.UnknownEntryBehaviour.WARN_INCLUDE, false);
    instance.setPluginConfig(pluginName, config);
    return instance.getPluginConfig(pluginName);
  }
  
  @Post
  @Route("/api/workspace/packageClone/:id/instance/:instanceId/pluginConfig/:moduleName/xml")
  @WithPermission("WORKSPACE")
  public String setPluginConfigXml(String packageId, String instanceId, String pluginName,
      @JSON Map<String, Object> map) {
    PackageClone pkg = srv.workspace.getPackageClone(packageId);
    ModuleInstance instance = pkg.getModuleInstance(instanceId);
    // The XML comes from the "data" field. The response is the XML read back from the instance
    // after it is set.
    instance.setPluginConfigXml(pluginName, (String) map.get("data"));
    return instance.getPluginConfigXml(pluginName);
  }
  

  @Route("/api/workspace/packageClone/:id/instance/:instanceId/adapterConfig/xml")
  public String getInstanceAdapterConfigInPackageXml(String id, String instanceId) {
    PackageClone pkg = srv.workspace.getPackageClone(id);
    ModuleInstance instance = pkg.getModuleInstance(instanceId);
    String xml = instance.getAdapterConfigXml();
    // An absent adapter XML is returned as an empty string, matching
    // getInstanceConfigInPackageXml.
    return xml != null ? xml : "";
  }

  @Route("/api/workspace/packageClone/:id/instance/:instanceId/adapterConfig")
  @JSON
  public Config getInstanceAdapterConfigInPackage(String id, String instanceId) {
    PackageClone pkg = srv.workspace.getPackageClone(id);
    return pkg.getModuleInstance(instanceId).getAdapterConfig();
  }

  @Route("/api/workspace/packageClone/:id/instance/:instanceId")
  @Post
  @JSON
  @WithPermission("WORKSPACE")
  public ModuleInstance updateInstanceInPackage(String id, String instanceId) throws Exception {
    // The body is read inside the consumer, so it is parsed only after the helper has resolved the
    // clone and the instance.
    return updateModuleInstance(id, instanceId,
        instance -> instance.update(readPostConfig(S.ModuleInstance._SCHEMA, true)));
  }

  @Route("/api/workspace/packageClone/:id/instance/:instanceId")
  @Delete
  @JSON
  @WithPermission("WORKSPACE")
  public ModuleInstance deleteInstanceInPackage(String id, String instanceId) {
    PackageClone pkg = srv.workspace.getPackageClone(id);
    ModuleInstance instance = pkg.deleteInstance(instanceId);
    srv.workspace.fireUpdate(PackageClone.class, pkg);
    return instance;
  }

  @Route("/api/workspace/packageClone/:id/instance/:instanceId/setOrg")
  @Post
  @JSON
  @WithPermission("WORKSPACE")
  public RepoInstance updateModuleOrganisation(String id, String instanceId,
      Map<String, Object> map) throws Exception {
    // Only the "org" field of the body is used; the helper handles the save and the notification.
    return updateModuleInstance(id, instanceId, instance -> instance.setModuleOrg((String) map.get("org")));
  }

  @Route("/api/workspace/packageClone/:id/process/:processId/instance")
  @Post
  @JSON
  @WithPermission("WORKSPACE")
  public ModuleInstance addInstanceToProcessInPackage(String id, String processId) throws Exception {
    // The body is read first because the module check needs its "module" node.
    Config cfg = readPostConfig(S.ModuleInstance._SCHEMA, true);
    // make sure the referenced module is known, committing any newly scanned version
    repo.gt().commitDir(repo.getModuleDir(), () -> {
      // The module node is passed as is; the message template receives the whole cfg as its
      // argument.
      srv.modResolver.checkModuleExists(cfg.getNode("module"));
    }, "Scanned new version of module %s", cfg);
    // The container id is set from the path, replacing any value in the body, so the new instance
    // is tied to processId before the clone creates it.
    S.ModuleInstance.CONTAINER_ID.set(cfg, processId);
    PackageClone clone = srv.workspace.getPackageClone(id);
    ModuleInstance instance = clone.createInstance(cfg);
    srv.workspace.fireUpdate(PackageClone.class, clone);
    return instance;
  }

  @Route("/api/workspace/packageClone/:id/instance/:instanceId")
  @JSON
  public ModuleInstance getInstanceInPackage(String id, String instanceId) {
    return srv.workspace.getPackageClone(id).getModuleInstance(instanceId);
  }

  @Route("/api/workspace/packageClone/:id/instance/:instanceId/schema")
  @JSON
  public Schema getInstanceSchemaInPackage(String id, String instanceId) {
    return srv.workspace.getPackageClone(id).getModuleInstance(instanceId).getSchema();
  }
  
  @Route("/api/workspace/packageClone/:id/instance/:instanceId/adapterConfig/schema")
  @JSON
  public Schema getAdapterSchemaInPackage(String id, String instanceId) {
    return srv.workspace.getPackageClone(id).getModuleInstance(instanceId).getAdapterSchema();
  }

  @Route("/api/workspace/packageClone/:id/instance/:instanceId/processSchema")
  @JSON
  public Schema getPluginProcessSchema(String id, String instanceId) {
    return srv.workspace.getPackageClone(id).getModuleInstance(instanceId).getProcessSchema();
  }
  
  @Route("/api/workspace/packageClone/:id/instance/:instanceId/processSchema")
  @JSON
  @Post
  @WithPermission("WORKSPACE")
  public Schema setPluginProcessSchema(String id, String instanceId, Schema schema) {
    // The posted schema is returned as received, not read back from the instance, and no update is
    // fired.
    srv.workspace.getPackageClone(id).getModuleInstance(instanceId).setProcessSchema(schema);
    return schema;
  }
  
  @Route("/api/workspace/packageClone/:id/envSchema")
  @JSON
  public Schema getEnvSchema(String id) {
    return srv.workspace.getPackageClone(id).getEnvSchema();
  }
  
  @Route("/api/workspace/packageClone/:id/envSchema")
  @JSON
  @Post
  @WithPermission("WORKSPACE")
  public Schema setEnvSchema(String id, Schema schema) {
    // As with the install schema below, the clone is changed directly and the request's schema is
    // echoed back.
    srv.workspace.getPackageClone(id).setEnvSchema(schema);
    return schema;
  }
  
  @Route("/api/workspace/packageClone/:id/installSchema")
  @JSON
  public Schema getInstallSchema(String id) {
    return srv.workspace.getPackageClone(id).getInstallSchema();
  }
  
  @Route("/api/workspace/packageClone/:id/installSchema")
  @JSON
  @Post
  @WithPermission("WORKSPACE")
  public Schema setInstallSchema(String id, Schema schema) {
    srv.workspace.getPackageClone(id).setInstallSchema(schema);
    return schema;
  }
  

  @Route("/api/workspace/packageClone/:id/instance/:instanceId/packagingInfo")
  @JSON
  public InstancePkgInfo getPackagingInfo(String id, String instanceId) {
    return srv.workspace.getPackageClone(id).getModuleInstance(instanceId).getPackagingInfo();
  }
  
  @Route("/api/workspace/packageClone/:id/instance/:instanceId/packagingInfo")
  @JSON
  @Post
  @WithPermission("WORKSPACE")
  public Config setPackagingInfo(String id, String instanceId) throws Exception {
    // Unknown entries are handled with WARN_IGNORE here. The parsed cfg is wrapped for the
    // instance and also returned as the response.
    Config cfg = readPostConfig(S.InstancePkgInfo._SCHEMA, JsonConfigParser.UnknownEntryBehaviour.WARN_IGNORE, false);
    srv.workspace.getPackageClone(id).getModuleInstance(instanceId)
        .setPackagingInfo(new CfgInstancePkgInfo(cfg));
    return cfg;
  }
  
  @JSON
  @Route("/api/workspace/packageClone/:id/instance/:instanceId/schemaModifier")
  public SchemaModifier getSchemaModifier(String id, String instanceId) {
    PackageClone pkg = srv.workspace.getPackageClone(id);
    return pkg.getModuleInstance(instanceId).getSchemaModifier();
  }
  
  @Post
  @JSON
  @Route("/api/workspace/packageClone/:id/instance/:instanceId/schemaModifier")
  @WithPermission("WORKSPACE")
  public SchemaModifier setSchemaModifier(String id, String instanceId, Request req) throws Exception {
    PackageClone pkg = srv.workspace.getPackageClone(id);
    // The modifier is deserialized straight from the request stream with the shared Jackson mapper
    // rather than through readPostConfig, so a malformed body fails here, before the instance is
    // touched.
    SchemaModifier mod = JsonUtils.MAPPER.readValue(req.getInputStream(), SchemaModifier.class);
    pkg.getModuleInstance(instanceId).setSchemaModifier(mod);
    // Of the instance-level setters that follow the plugin config routes, only this one fires an
    // update for the clone.
    srv.workspace.fireUpdate(PackageClone.class, pkg);
    return mod;
  }
  

  /**
   * The shared path for instance edits. The consumer works on the object returned by copy(), not
   * on the one returned by getModuleInstance. That copy is then saved, and the package is
   * announced. If the consumer throws, save and fireUpdate are skipped and the exception
   * propagates. The returned value is the saved copy.
   */
  private RepoInstance updateModuleInstance(String id, String instanceId,
      ThrowingConsumer<RepoInstance> consumer) throws Exception {
    PackageClone pkg = srv.workspace.getPackageClone(id);
    RepoInstance instance = pkg.getModuleInstance(instanceId).copy();
    consumer.acceptThrows(instance);
    instance.save();
    srv.workspace.fireUpdate(PackageClone.class, pkg);
    return instance;
  }


}
