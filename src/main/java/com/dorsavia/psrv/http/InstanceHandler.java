/*
 * HTTP endpoints under /api/env/instance list, create, duplicate, rename and delete module
 * instances, read and write their main, adapter and plugin configurations as JSON or XML, and
 * attach plugins to or detach them from instances. Each write runs a lambda through a commit
 * helper reached from env.gt(), passing a message format and its arguments, and then calls
 * env.fireUpdate with the changed ModuleInstance. Configurations sent out pass through
 * PasswordUtil.filterPasswords for the current user. Incoming configurations get their passwords
 * put back from the stored copy with PasswordUtil.restorePasswords, so the previous configuration
 * must be read before it is overwritten.
 */
package com.dorsavia.psrv.http;

import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.Schema;
import com.dorsavia.fmk2.util.cfg.SchemaModifier;
import com.dorsavia.fmk2.util.cfg.util.Configs;
import com.dorsavia.fmk2.util.cfg.util.JsonConfigParser;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.psrv.ProcessServer;
import com.dorsavia.psrv.api.Dependency;
import com.dorsavia.psrv.api.DuplicateInstance;
import com.dorsavia.psrv.repo.EnvInstance;
import com.dorsavia.psrv.repo.EnvUtil;
import com.dorsavia.psrv.repo.ModuleInstance;
import com.dorsavia.psrv.repo.VersionedModule;
import com.dorsavia.psrv.repo.impl.S;
import com.dorsavia.psrv.util.Json;
import com.dorsavia.psrv.util.vcs.GitTransaction;

import flak.Query;
import flak.annotations.Delete;
import flak.annotations.Patch;
import flak.annotations.Post;
import flak.annotations.Route;
import flak.jackson.JSON;
import flak.login.FlakUser;
import flak.login.WithPermission;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * Flak annotations map each public method to a route. Routes that change state require the INSTALL
 * or CONFIGURE permission, while the GET routes declare no permission.
 */
public class InstanceHandler extends AbstractHandler {
    private static final Log log = Logging.get(InstanceHandler.class);

    public InstanceHandler(ProcessServer srv) {
        super(srv);
    }

    @Route("/api/env/instance")
    @JSON
    public Collection<EnvInstance> getInstances() {
        // No filtering is applied here, unlike the config readers below.
        return env.getModuleInstances();
    }

    @Route("/api/env/instance")
    @Post
    @WithPermission("INSTALL")
    @JSON
    public ModuleInstance createInstance() throws Exception {
        // The posted body is parsed against the module-instance schema, so the module reference
        // and other instance fields arrive as one Config.
        Config cfg = readPostConfig(S.ModuleInstance._SCHEMA, true);
        Config versionedModule = cfg.getNode("module");
        return env.gt().commit(trx -> {
            // Inside the commit lambda, a missing module throws before any instance is created.
            VersionedModule mod = srv.modResolver.checkModuleExists(versionedModule);
            ModuleInstance mi = env.createInstance(trx, cfg, mod, null, true, true, env.createInstanceResolver());
            Dependency adapter = mi.getAdapterDependency();
            // Only instances that have an adapter dependency and are not clones get an adapter
            // version, pinned to the adapter module's latest revision at creation time. save() is
            // needed because the version is set after createInstance has already built the
            // instance.
            if (adapter != null && !mi.getType().isClone()) {
                String rev = srv.getRepository().getModuleInfo(adapter.getName()).getLatestRev();
                mi.setAdapterVersion(rev);
                mi.save();
            }
            return mi;
        }, "Create instance of %s", versionedModule);
    }

    @Post
    @JSON
    @Route("/api/env/instance/:instanceId/duplicate")
    @WithPermission("INSTALL")
    public ModuleInstance duplicateInstance(Query q, String id) throws Exception {
        final DuplicateInstance req = QueryHelper.read(q, DuplicateInstance.class);
        final EnvInstance instance = env.getModuleInstance(id);

        final int maxInstances = instance.getPackagingInfo().getMaxInstances();
        // The count includes the source instance itself. For example, with maxInstances 3 and two
        // instances sharing the key, 2 < 3 allows a third, but with three the check rejects the
        // request before anything is committed. With maxInstances 1, duplication is always
        // refused.
        final long instanceCount = env.streamModels().filter(i -> Objects.equals(i.getKey(), instance.getKey())).count();

        if (instanceCount >= maxInstances)
            throw new IllegalArgumentException("Max instances already reached for " + instance.getKey() + " (max = " + maxInstances + ")");

        // The copy is placed in the same process as the source, looked up from the source's
        // container id.
        return env.gt().commit(trx
                -> env.duplicateInstance(trx, instance, env.getProcess(instance.getContainerId()), req, env.createInstanceResolver(), null),
                "Duplicate instance %s", id);
    }

    @Route("/api/env/instance/:instanceId")
    @Post
    @JSON
    @WithPermission("CONFIGURE")
    public ModuleInstance updateInstance(String instanceId) throws Exception {
        Config cfg = readPostConfig(S.ModuleInstance._SCHEMA, true);
        EnvInstance instance = env.getModuleInstance(instanceId);
        // The commit is scoped to the instance's own directory, so only files there are included.
        return env.gt().commitDir(instance.getDir(),
                () -> {
                    env.updateModuleInstance(instance, cfg);
                    return instance;
                },
                "Update instance %s", instanceId);
    }

    @Route("/api/env/instance/:instanceId/rename")
    @Post
    @JSON
    @WithPermission("CONFIGURE")
    public ModuleInstance renameInstance(String instanceId, Map<String, Object> map) {
        EnvInstance instance = env.getModuleInstance(instanceId);
        // The rename permission comes from the packaging info, and it is checked before any commit
        // starts.
        if (!instance.getPackagingInfo().isAllowRenaming())
            throw new IllegalArgumentException("Rename forbidden");

        return env.gt().commitDir(instance.getDir(),
                () -> {
                    // A copy is renamed, not the instance from the environment. The copy is what
                    // listeners receive through fireUpdate and what the caller gets back. A
                    // non-String "name" value fails the cast with a ClassCastException.
                    EnvInstance envInstance = instance.copy();
                    envInstance.setName((String) map.get("name"));
                    env.fireUpdate(ModuleInstance.class, envInstance);
                    return envInstance;
                },
                "Update instance %s", instanceId);
    }

    @Route("/api/env/instance/:instanceId")
    @Delete
    @WithPermission("CONFIGURE")
    @JSON
    public void deleteInstance(String instanceId) {
        EnvInstance cfg = env.getModuleInstance(instanceId);
        // The instance is resolved before the transaction starts, so an unknown id is reported
        // before anything is deleted.
        env.gt().commitTrx(trx -> env.deleteInstance(trx, cfg), "Delete instance %s", instanceId);
    }

    @Route("/api/env/instance/:instanceId/config")
    @Post
    @JSON
    @WithPermission("CONFIGURE")
    public Config updateConfig(String instanceId) {
        ModuleInstance inst = env.getModuleInstance(instanceId);
        return env.gt().commitDir(inst.getDir(),
                () -> {
                    VersionedModule mod = EnvUtil.getVersionedModule(inst, srv, env);
                    // The body is parsed against the schema of the instance's resolved module
                    // version. Unknown entries are kept with a warning rather than rejected.
                    Config newConfig = readPostConfig(mod.getSchema(), JsonConfigParser.UnknownEntryBehaviour.WARN_INCLUDE, false);
                    // The user is captured so the returned config can be filtered for them at the
                    // end.
                    FlakUser user = currentUser();
                    PasswordUtil.restorePasswords(newConfig, inst.getConfig(), true);
                    inst.updateConfig(newConfig);

                    env.fireUpdate(ModuleInstance.class, inst);

                    // The response is filtered again, so restored passwords are not echoed back to
                    // a user who may not see them.
                    return PasswordUtil.filterPasswords(user, inst.getConfig());
                },
                "Update config of instance %s", instanceId);
    }

    @Route("/api/env/instance/:instanceId/config")
    @Delete
    @JSON
    @WithPermission("CONFIGURE")
    public Object deleteConfig(String instanceId) {
        ModuleInstance inst = env.getModuleInstance(instanceId);
        return env.gt().commitDir(inst.getDir(), () -> {
            // The cast selects the Config overload of updateConfig, since a bare null would be
            // ambiguous.
            inst.updateConfig((Config) null);
            env.fireUpdate(ModuleInstance.class, inst);
            return null;
        }, "Delete config of instance %s", instanceId);
    }

    @Route("/api/env/instance/:instanceId/adapterConfig")
    @Delete
    @JSON
    @WithPermission("CONFIGURE")
    public Object deleteAdapterConfig(String instanceId) {
        ModuleInstance inst = env.getModuleInstance(instanceId);
        return env.gt().commitDir(inst.getDir(), () -> {
            inst.updateAdapterConfig(null);
            env.fireUpdate(ModuleInstance.class, inst);
            return null;
        }, "Delete adapter config of instance %s", instanceId);
    }

    @Route("/api/env/instance/:instanceId/pluginConfig/:pluginName")
    @Delete
    @JSON
    @WithPermission("CONFIGURE")
    public Object deletePluginConfig(String instanceId, String pluginName) {
        ModuleInstance inst = env.getModuleInstance(instanceId);
        return env.gt().commitDir(inst.getDir(),
                () -> {
                    inst.setPluginConfig(pluginName, null);
                    env.fireUpdate(ModuleInstance.class, inst);
                    return null;
                }, "Delete plugin config %s in instance %s", pluginName, instanceId);
    }

    @Route("/api/env/instance/:instanceId/config")
    @JSON
    public Config getInstanceConfig(Query q, String id) {
        // The "defaults" query flag defaults to false. When true, the instance config is returned
        // with schema defaults filled in.
        boolean fillDefaults = q.getBool("defaults", false);
        return PasswordUtil.filterPasswords(currentUser(), env.getModuleInstance(id).getConfig(fillDefaults));
    }

    @Route("/api/env/instance/:instanceId/adapterConfig")
    @JSON
    public Config getInstanceAdapterConfig(String id) {
        return env.getModuleInstance(id).getAdapterConfig();
    }

    @Route("/api/env/instance/:instanceId/config/xml")
    public String getInstanceConfigXml(String id) {
        // A missing XML config yields a placeholder XML comment instead of null. Existing XML is
        // filtered for the current user.
        String xml = EnvUtil.getConfigXml(env.getModuleInstance(id), repo);
        return xml != null ? PasswordUtil.filterPasswords(currentUser(), xml) : "<!-- no config found -->";
    }

    @Route("/api/env/instance/:instanceId/config/xml")
    @Post
    @JSON
    @WithPermission("CONFIGURE")
    public String updateInstanceConfigXml(String id, Map<String, Object> map) {
        EnvInstance instance = env.getModuleInstance(id);
        FlakUser user = currentUser();
        env.gt().commitDir(instance.getDir(),
                () -> {
                    String xml = (String) map.get("data");
                    boolean mustRestorePasswords = false;
                    Config previous = null;
                    if (PasswordUtil.containsObfuscatedPassword(xml)) {
                        mustRestorePasswords = true;
                        previous = instance.getConfig();
                    }
                    instance.updateConfigXml(xml);
                    // With no previous config there is nothing to restore from, so the XML is
                    // stored as posted.
                    if (mustRestorePasswords && previous != null) {
                        Config cfg = instance.getConfig();
                        if (cfg != null) {
                            // The parsed config is cloned, patched with the restored passwords,
                            // then stored again through updateConfig.
                            cfg = cfg.clone();

                            PasswordUtil.restorePasswords(cfg, previous, true);
                            instance.updateConfig(cfg);
                        }
                    }
                },
                "Update configuration (XML) of instance %s", id);
        // Here the update event fires after the commit returns, outside the lambda, and the
        // response is filtered for the user captured before the commit.
        env.fireUpdate(ModuleInstance.class, instance);
        return PasswordUtil.filterPasswords(user, instance.getConfigXml());
    }

    @Route("/api/env/instance/:instanceId/adapterConfig/xml")
    @Post
    @JSON
    @WithPermission("CONFIGURE")
    public String updateAdapterConfigXml(String id, Map<String, Object> map) {
        EnvInstance instance = env.getModuleInstance(id);
        env.gt().commitDir(instance.getDir(),
                () -> {
                    // Adapter XML gets no password restoring, and the stored XML is returned
                    // unfiltered.
                    instance.updateAdapterConfigXml((String) map.get("data"));
                },
                "Update configuration (XML) of instance %s", id);
        env.fireUpdate(ModuleInstance.class, instance);
        return instance.getAdapterConfigXml();
    }

    @Route("/api/env/instance/:instanceId/pluginConfig/:pluginName")
    @JSON
    @Post
    @WithPermission("CONFIGURE")
    public Config updatePluginConfig(String instanceId, String pluginName) throws Exception {
        EnvInstance instance = env.getModuleInstance(instanceId);
        // An unknown plugin name only logs a warning. The body is then parsed with a null schema,
        // and the config is still stored under that name.
        Optional<EnvInstance> plugin = instance.findPlugin(pluginName);
        Schema schema = null;
        if (plugin.isPresent()) {
            schema = plugin.get().getSchema();
        } else {
            log.warn("Plugin with name %s not found", pluginName);
        }

        Config config = readPostConfig(schema, JsonConfigParser.UnknownEntryBehaviour.WARN_INCLUDE, false);
        FlakUser user = currentUser();
        // Passwords are restored from the stored plugin config before the commit, on the same
        // object that is then stored.
        PasswordUtil.restorePasswords(config, instance.getPluginConfig(pluginName), true);
        env.gt().commitDir(instance.getDir(),
                () -> {
                    instance.setPluginConfig(pluginName, config);
                },
                "Update config of plugin %s in instance %s", pluginName, instanceId);
        env.fireUpdate(ModuleInstance.class, instance);
        // The schema attached by parsing is cleared from the config before it is filtered and
        // returned.
        config.setSchema(null);
        return PasswordUtil.filterPasswords(user, config);
    }

    @Route("/api/env/instance/:instanceId/pluginConfig/:pluginName/xml")
    @JSON
    @Post
    @WithPermission("CONFIGURE")
    public String updatePluginConfigXml(String instanceId, String pluginName,
                                        Map<String, Object> map) {
        ModuleInstance instance = env.getModuleInstance(instanceId);
        final FlakUser user = currentUser();
        env.gt().commitDir(instance.getDir(),
                () -> {
                    String xml = (String) map.get("data");
                    boolean mustRestorePasswords = false;
                    Config previous = null;
                    // This mirrors updateInstanceConfigXml, but for a single named plugin: the
                    // previous plugin config is read only when placeholders are present, and
                    // before the XML replaces it.
                    if (PasswordUtil.containsObfuscatedPassword(xml)) {
                        mustRestorePasswords = true;
                        previous = instance.getPluginConfig(pluginName);
                    }
                    instance.setPluginConfigXml(pluginName, xml);
                    if (mustRestorePasswords && previous != null) {
                        Config cfg = instance.getPluginConfig(pluginName);
                        if (cfg != null) {
                            cfg = cfg.clone();

                            PasswordUtil.restorePasswords(cfg, previous, true);
                            instance.setPluginConfig(pluginName, cfg);
                        }
                    }
                },
                "Update config (XML) of plugin %s in instance %s", pluginName, instanceId);
        env.fireUpdate(ModuleInstance.class, instance);
        return PasswordUtil.filterPasswords(user, instance.getPluginConfigXml(pluginName));
    }

    @Route("/api/env/instance/:instanceId/pluginConfig/:pluginName")
    @JSON
    public Config getPluginConfig(Query q, String id, String pluginName) {
        boolean fillDefaults = q.getBool("defaults", false);
        return PasswordUtil.filterPasswords(currentUser(), env.getModuleInstance(id).getPluginConfig(pluginName, fillDefaults));
    }

    @Route("/api/env/instance/:instanceId/pluginConfig/:pluginName/schema")
    @JSON
    public Schema getPluginSchema(String id, String pluginName) {
        return env.getModuleInstance(id).getPluginSchema(pluginName);
    }

    @Route("/api/env/instance/:instanceId/pluginConfig/:pluginName/xml")
    public String getPluginConfigXml(String id, String pluginName) {
        String xml = env.getModuleInstance(id).getPluginConfigXml(pluginName);
        // An absent plugin XML returns an empty string, unlike the main and adapter XML routes,
        // which return a placeholder comment.
        return xml != null ? PasswordUtil.filterPasswords(currentUser(), xml) : "";
    }

    @Route("/api/env/instance/:instanceId/config/schema")
    @JSON
    public Schema getModuleSchema(String instanceId) {
        return env.getModuleInstance(instanceId).getSchema();
    }

    @JSON
    @Route("/api/env/instance/:instanceId/schemaModifier")
    public SchemaModifier getSchemaModifier(String instanceId) {
        return env.getModuleInstance(instanceId).getSchemaModifier();
    }

    @Route("/api/env/instance/:instanceId/adapterConfig")
    @Post
    @JSON
    @WithPermission("CONFIGURE")
    public Config updateAdapterConfig(String instanceId) {
        EnvInstance inst = env.getModuleInstance(instanceId);
        return env.gt().commitDir(inst.getDir(),
                () -> {
                    // The body is read inside the commit against the adapter schema, which is null
                    // when the instance has no adapter module. No password restoring or filtering
                    // is applied to adapter configs.
                    Config adapterConfig = readPostConfig(getAdapterSchema(instanceId), JsonConfigParser.UnknownEntryBehaviour.WARN_INCLUDE, false);
                    inst.updateAdapterConfig(adapterConfig);
                    env.fireUpdate(ModuleInstance.class, inst);
                    return adapterConfig;
                },
                "Update adapter config of instance %s", instanceId);
    }

    @Route("/api/env/instance/:instanceId/adapterConfig")
    @Patch
    @JSON
    @WithPermission("CONFIGURE")
    public Config patchAdapterConfig(String instanceId) {
        EnvInstance inst = env.getModuleInstance(instanceId);
        return env.gt().commitDir(inst.getDir(), () -> {
                    // The patch works on a copy, either a clone of the stored adapter config or a
                    // fresh empty config. The stored object is changed only through
                    // updateAdapterConfig.
                    Config adapterConfig = inst.getAdapterConfig();
                    if (adapterConfig == null) {
                        adapterConfig = Configs.create();
                    } else {
                        adapterConfig = adapterConfig.clone();
                    }

                    Config patch = readPostConfig(getAdapterSchema(instanceId), JsonConfigParser.UnknownEntryBehaviour.WARN_INCLUDE, false);
                    // The posted entries are written into the copy, so entries the patch does not
                    // mention keep their existing values.
                    patch.dumpInto(adapterConfig);
                    inst.updateAdapterConfig(adapterConfig);
                    env.fireUpdate(ModuleInstance.class, inst);
                    return adapterConfig;
                },
                "Update adapter config of instance %s", instanceId);
    }

    @Route("/api/env/instance/:instanceId/adapterConfig/xml")
    public String getAdapterConfigXml(String instanceId) {
        String xml = env.getModuleInstance(instanceId).getAdapterConfigXml();
        // A missing adapter XML returns a placeholder comment, and present XML is returned without
        // password filtering.
        return xml != null ? xml : "<!-- no config found -->";
    }

    @Route("/api/env/instance/:instanceId")
    @JSON
    public ModuleInstance getInstance(String id) {
        return env.getModuleInstance(id);
    }

    @Route("/api/env/instance/:instanceId/adapterConfig/schema")
    @JSON
    public Schema getAdapterSchema(String id) {
        ModuleInstance instance = env.getModuleInstance(id);
        // A null return is possible when no adapter module is resolved for the instance.
        VersionedModule adapter = EnvUtil.getAdapterModule(instance, srv, env);
        return adapter != null ? adapter.getSchema() : null;
    }

    /**
     * Selects whether addRemovePlugins plugs or unplugs the listed plugin ids.
     */
    public enum PluginAction {
        Add, Remove
    }

    @Route("/api/env/instance/:instanceId/addPlugins")
    @Post
    @JSON
    @WithPermission("CONFIGURE")
    public void addPlugins(String id) throws Exception {
        addRemovePlugins(id, PluginAction.Add);
    }

    @Route("/api/env/instance/:instanceId/removePlugins")
    @Post
    @JSON
    @WithPermission("CONFIGURE")
    public void removePlugins(String id) throws Exception {
        addRemovePlugins(id, PluginAction.Remove);
    }

    @SuppressWarnings("unchecked")
    public void addRemovePlugins(String id, PluginAction action) throws Exception {
        // The body is read as a JSON map whose "pluginIds" entry is expected to be a list of
        // instance ids.
        Map<Object, Object> map = Json.readMap(srv.getApp().getRequest());
        List<String> pluginIds = (List<String>) map.get("pluginIds");
        EnvInstance instance = env.getModuleInstance(id);
        env.gt().commitTrx(trx -> {
                    // The instance directory is added to the transaction before plug or unplug, so
                    // their file changes land in the same commit.
                    trx.addDir(instance.getDir());
                    if (action == PluginAction.Add) {
                        env.plug(trx, instance, pluginIds);

                    } else {
                        env.unplug(trx, instance, pluginIds);
                    }
                    env.fireUpdate(ModuleInstance.class, instance);
                },
                "%s plugin%s %s in module %s", action, pluginIds.size() > 1 ? "s" : "", pluginIds, id);
    }

    @Route("/api/env/instance/:instanceId/setTargets")
    @Post
    @JSON
    @WithPermission("CONFIGURE")
    public void setPluginTargets(String id) throws Exception {
        updatePluginTargets(id, "set");
    }

    @Route("/api/env/instance/:instanceId/addTargets")
    @Post
    @JSON
    @WithPermission("CONFIGURE")
    public void addPluginTargets(String id) throws Exception {
        updatePluginTargets(id, "add");
    }

    @Route("/api/env/instance/:instanceId/removeTargets")
    @Post
    @JSON
    @WithPermission("CONFIGURE")
    public void removePluginTargets(String id) throws Exception {
        updatePluginTargets(id, "remove");
    }

    @SuppressWarnings("unchecked")
    private void updatePluginTargets(String id, String action) throws Exception {
        // One transaction collects every touched instance directory across all targets and is
        // committed once at the end.
        GitTransaction trx = env.gt().trx();
        EnvInstance plugin = env.getModuleInstance(id);
        // Only instances marked as plugins can have targets; any other id is rejected here.
        if (!plugin.isPlugin()) throw new IllegalArgumentException("Not a plugin");

        Map<Object, Object> map = Json.readMap(srv.getApp().getRequest());
        // "targets" in the body is expected to be a list of instance ids.
        List<String> targets = (List<String>) map.get("targets");
        if ("add".equals(action)) {
            for (String target : targets) {
                EnvInstance ins = env.getModuleInstance(target);
                // "add" plugs the plugin into each listed target and records that target's
                // directory.
                env.plug(trx, ins, Collections.singleton(id));
                trx.addDir(ins.getDir());
                env.fireUpdate(ModuleInstance.class, ins);
            }
        } else if ("remove".equals(action)) {
            for (String target : targets) {
                EnvInstance ins = env.getModuleInstance(target);
                // "remove" detaches the plugin id from each target directly, without going through
                // env.unplug.
                ins.removePluginId(id);
                trx.addDir(ins.getDir());
                env.fireUpdate(ModuleInstance.class, ins);
            }
        } else if ("set".equals(action)) {
            // "set" walks every instance rather than the target list, so ids in targets that match
            // no instance are ignored. For example, if plugin P is on A and B and targets is [B,
            // C], then A loses P, B is untouched and C gains P.
            for (EnvInstance ins : env.getModuleInstances()) {
                if (ins.getPluginIds().contains(id) && !targets.contains(ins.getId())) {
                    ins.removePluginId(id);
                    trx.addDir(ins.getDir());
                    env.fireUpdate(ModuleInstance.class, ins);

                    // A detached instance is never re-plugged, because it is not in targets.
                    continue;
                }

                if (!ins.getPluginIds().contains(id) && targets.contains(ins.getId())) {
                    env.plug(trx, ins, Collections.singleton(id));
                    trx.addDir(ins.getDir());
                    env.fireUpdate(ModuleInstance.class, ins);
                }
            }

        } else {
            // The three routes pass only "set", "add" or "remove", so other values come only from
            // direct callers.
            throw new IllegalArgumentException(action);
        }
        // The commit message is the action and plugin id, e.g. "set plugin P". The plugin itself
        // then gets an update event after its target instances.
        trx.commit(action + " plugin " + id);
        env.fireUpdate(ModuleInstance.class, plugin);
    }
}
