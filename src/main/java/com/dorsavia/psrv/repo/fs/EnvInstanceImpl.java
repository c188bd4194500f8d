/*
 * Presents one instance of an environment by layering an FSEnvInstance model over an optional
 * RepoInstance template and the resolved module. Lookups of config, adapter config, XML and origin
 * first check the model's local values. They then fall back to the template, and finally to module
 * or plugin defaults. Plugin and target lookups go through the EnvInstanceResolver once one is
 * set, and through the Environment otherwise. The schema comes from the module and is passed
 * through the template's SchemaModifier; the constructor hands this computation to the model's
 * config file loader as its schema supplier.
 */
package com.dorsavia.psrv.repo.fs;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.Schema;
import com.dorsavia.fmk2.util.cfg.SchemaModifier;
import com.dorsavia.fmk2.util.cfg.util.Configs;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.psrv.api.Dependency;
import com.dorsavia.psrv.api.ModuleFeature;
import com.dorsavia.psrv.api.ModuleInstance0;
import com.dorsavia.psrv.api.ModuleTarget;
import com.dorsavia.psrv.api.impl.CfgModuleTarget;
import com.dorsavia.psrv.api.impl.S0;
import com.dorsavia.psrv.repo.ConfigOrigin;
import com.dorsavia.psrv.repo.DerivedFromModule;
import com.dorsavia.psrv.repo.EnvInstance;
import com.dorsavia.psrv.repo.Environment;
import com.dorsavia.psrv.repo.FileManager;
import com.dorsavia.psrv.repo.FileManagerHierarchy;
import com.dorsavia.psrv.repo.InstancePkgInfo;
import com.dorsavia.psrv.repo.InstanceType;
import com.dorsavia.psrv.repo.ModuleInstance;
import com.dorsavia.psrv.repo.RepoInstance;
import com.dorsavia.psrv.repo.VersionedModule;
import com.dorsavia.psrv.repo.impl.UnresolvedModule;

import java.io.File;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

public class EnvInstanceImpl implements DerivedFromModule, EnvInstance  {

    private static final Log log = Logging.get(EnvInstanceImpl.class);

    private final Environment env;
    private final FSEnvInstance model;
    /**
     * May be null: packaging info then falls back to InstancePkgInfo.DEFAULT, and lookups of the
     * process schema, schema modifier and template config return null or are skipped.
     */
    private final RepoInstance template;
    @NotNull
    private final VersionedModule module;
    /**
     * May be null, in which case each adapter getter below returns null.
     */
    private final VersionedModule adapter;
    /**
     * Stays null until setInstanceResolver is called; while null, plugin and target lookups query
     * env directly.
     */
    private EnvInstanceResolver instanceResolver;

    EnvInstanceImpl(Environment env, FSEnvInstance model, RepoInstance template, VersionedModule module,
                    VersionedModule adapter)
    {
        this.env = env;
        this.model = model;
        // A method reference, so each call recomputes the schema from module and template, both of
        // which are assigned after this line.
        model.configFileLoader.setSchemaSupplier(this::getSchema);
        this.template = template;
        // A null module is replaced by an UnresolvedModule built from the model's dependency,
        // which keeps the @NotNull contract that getModule, isDev and getSchema rely on.
        this.module = module != null ? module : new UnresolvedModule(model.getModuleDependency());
        this.adapter = adapter;
    }


    @NotNull
    @Override
    public VersionedModule getModule() {
        return module;
    }

    @Override
    public VersionedModule getAdapter() {
        return adapter;
    }

    /**
     * collect all features from the instance related module, adding features from all plugged in modules.
     * @return non null collection
     */
    @Override
    public Collection<ModuleFeature> getFeatures() {
        // LinkedHashSet keeps the module's own features first, in order, and drops plugin features
        // that repeat them.
        LinkedHashSet<ModuleFeature> set = new LinkedHashSet<>(module.getFeatures());

        // Plugin ids that resolve to no instance are skipped instead of failing.
        getPluginIds().stream()
                .map(this::getInstance)
                .filter(Objects::nonNull)
                .flatMap(i -> i.getFeatures().stream())
                .forEach(set::add);
        return set;
    }

    @Override
    public Environment getEnvironment() {
        return env;
    }

    @Override
    public void setInstanceResolver(EnvInstanceResolver instanceResolver) {
        this.instanceResolver = instanceResolver;
    }

    private EnvInstance getInstance(String id) {
        // A set resolver takes precedence over the environment lookup.
        return instanceResolver != null ? instanceResolver.get(id) : env.getModuleInstance(id, false);
    }

    @Override
    public Collection<ModuleTarget> getTargets() {
        return EnvInstance.super.getTargets().stream().map(this::tweakTarget).collect(Collectors.toList());
    }

    private ModuleTarget tweakTarget(ModuleTarget target) {
        // Example: the target leaves its plug-by flag unset and the template's packaging says
        // plugged by default, so a clone of its config gets PLUG_BY_DEFAULT = true. Without a
        // template, DEFAULT packaging decides. If the flag is already set, the target is returned
        // unchanged.
        if (!target.isPlugByFlagSet() && getPackagingInfo().isPluggedByDefault()) {
            return new CfgModuleTarget(Configs.fill(target.asConfig().clone(), S0.ModuleTarget.PLUG_BY_DEFAULT, true));
        }
        return target;
    }

    @Override
    public Dependency getAdapterDependency() {
        return adapter == null ? null : adapter.asDependency();
    }

    @Override
    public EnvInstance copy() {
        // Only the model is copied; env, template, module and adapter are shared, and the instance
        // resolver is not carried over, so the copy uses env lookups until one is set.
        return new EnvInstanceImpl(env, model.copy(), template, module, adapter);
    }


    @Override
    public boolean isDev() {
        return module.isDev();
    }

    @Override
    public Schema getAdapterSchema() {
        return adapter == null ? null : adapter.getSchema();
    }

    @Override
    public InstanceType getType() {
        return InstanceType.CLONE;
    }

    @Override
    public String getPackageId() {
        return model.getPackageId();
    }

    @Override
    public String getUrl() {
        return "/api/env/instance/" + getId();
    }

    @Override
    public String getKey() {
        return model.getKey();
    }

    @Override
    public InstancePkgInfo getPackagingInfo() {
        return template == null ? InstancePkgInfo.DEFAULT : template.getPackagingInfo();
    }

    @Override
    public Schema getProcessSchema() {
        if (template == null) return null;
        return template.getProcessSchema();
    }

    @Override
    public SchemaModifier getSchemaModifier() {
        return template == null ? null : template.getSchemaModifier();
    }

    @Override
    public String getWorkDir() {
        return model.getWorkDir();
    }

    @Override
    public boolean hasLocalAdapterConfig() {
        return model.hasLocalAdapterConfig();
    }

    @Override
    public boolean hasLocalConfig() {
        return model.hasLocalConfig();
    }

    @Override
    public boolean hasConfigErrors() {
        return model.hasConfigErrors();
    }

    @Override
    public void setPluginConfig(String pluginName, Config cfg)
    {
        model.setPluginConfig(pluginName, cfg);
    }


    @Override
    public void setPluginConfigXml(String pluginName, String xml)
    {
        model.setPluginConfigXml(pluginName, xml);
    }

    @Override
    public Config getPluginConfig(String pluginName, boolean fillDefaults) {
        Config cfg = model.getPluginConfig(pluginName);

        // Lookup order: the model's own plugin config, then the template's, then the config of the
        // plugin instance found by module name.
        if (cfg == null && template != null) cfg = template.getPluginConfig(pluginName);
        if (cfg == null) {
            cfg = findPluginConfig(pluginName);
        }
        Schema schema = getPluginSchema(pluginName);
        // With fillDefaults the result is a writable config filled from the plugin schema.
        // Otherwise it is a clone carrying the schema when one exists, or else the raw config,
        // which may be null.
        return fillDefaults ? withDefaults(cfg, () -> schema) : schema != null ? withSchema(schema, cfg) : cfg;
    }

    @Override
    public Schema getPluginSchema(String pluginName) {
        Optional<? extends ModuleInstance> any = findPlugin(pluginName);
        if (any.isPresent()) {
            return any.get().getSchema();
        }
        // A missing plugin only logs a warning; callers get null.
        log.warn("Schema not found for plugin: " + pluginName);
        return null;
    }

    private Config findPluginConfig(String pluginName) {
        return findPlugin(pluginName).map(ModuleInstance0::getConfig).orElse(null);
    }

    private String findPluginConfigXml(String pluginName) {
        return findPlugin(pluginName).map(ModuleInstance::getConfigXml).orElse(null);
    }

    @Override
    public Optional<EnvInstance> findPlugin(String pluginName) {
        if (instanceResolver != null) {
            // findAny returns one match, so if several instances use the same module name, which
            // one comes back is not fixed.
            return instanceResolver.stream().filter(i -> pluginName.equals(i.getModuleDependency().getName())).findAny();
        } else {
            // Raw models are filtered by module name before conversion, so only the matches are
            // turned into EnvInstance objects.
            return env.streamModels().filter(i -> pluginName.equals(i.getModuleDependency().getName()))
                    .map(env::toEnvInstance)
                    .findAny();
        }
    }

    @Override
    public Collection<EnvInstance> getTargetInstances() {
        // The reverse of getPluginIds: collects every instance whose plugin ids contain this
        // instance's id.
        return (instanceResolver != null ? instanceResolver.stream() : env.streamModuleInstances())
                .filter(m -> m.getPluginIds().contains(getId()))
                .collect(Collectors.toList());
    }

    @Override
    public String getPluginConfigXml(String pluginName) {
        // Same fallback order as getPluginConfig, but the XML is returned with no schema handling.
        String xml = model.getPluginConfigXml(pluginName);
        if (xml == null && template != null) {
            xml = template.getPluginConfigXml(pluginName);
        }
        if (xml == null) {
            xml = findPluginConfigXml(pluginName);
        }
        return xml;
    }

    @Override
    public String[] getPluginConfigNames() {
        return model.getPluginConfigNames();
    }

    @Override
    public void updateConfig(Config newConfig) {
        model.updateConfig(newConfig);
    }

    @Override
    public void updateAdapterConfig(Config adapterConfig) {
        model.updateAdapterConfig(adapterConfig);
    }

    @Override
    public void save() {
        model.save();
    }

    @Override
    public FileManager getFileManager() {
        if (template == null) return model.getFileManager();
        // With a template, files are resolved through a FileManagerHierarchy of the template's
        // manager and the model's manager.
        return new FileManagerHierarchy(template.getFileManager(), model.getFileManager());
    }

    @Override
    public void updateConfigXml(String xml) {
        model.updateConfigXml(xml);
    }

    @Override
    public void updateAdapterConfigXml(String xml) {
        model.updateAdapterConfigXml(xml);
    }

    @Override
    public String getConfigXml() {
        // A local config wins outright; the template is consulted only when the model has none.
        if (model.hasLocalConfig()) return model.getConfigXml();
        if (template != null) return template.getConfigXml();
        return null;
    }

    @Override
    public String getAdapterConfigXml() {
        if (model.hasLocalAdapterConfig()) return model.getAdapterConfigXml();
        if (template != null) return template.getAdapterConfigXml();
        return null;
    }

    @Override
    public ConfigOrigin getConfigOrigin() {
        // Local config always reports ENVIRONMENT; otherwise the template's own origin is
        // reported, or null without a template.
        if (model.hasLocalConfig()) return ConfigOrigin.ENVIRONMENT;
        if (template != null) return template.getConfigOrigin();
        return null;
    }

    @Override
    public ConfigOrigin getAdapterConfigOrigin() {
        if (model.hasLocalAdapterConfig()) return ConfigOrigin.ENVIRONMENT;
        if (template != null) return template.getAdapterConfigOrigin();
        return null;
    }

    @Override
    public Set<String> getPluginIds() {
        return model.getPluginIds();
    }

    @Override
    public void setPluginIds(Collection<String> ids) {
        model.setPluginIds(ids);
    }

    @Override
    public String getDuplicateId() {
        return model.getDuplicateId();
    }

    @Override
    public boolean isDuplicated() {
        return model.isDuplicated();
    }

    @Override
    public File getDir() {
        return model.getDir();
    }

    @Override
    public Collection<Dependency> getDependencies() {
        return model.getDependencies();
    }

    @Override
    public String getId() {
        return model.getId();
    }

    @Override
    public String getName() {
        return model.getName();
    }

    @Override
    public void setName(String name, boolean save) {
        model.setName(name, save);
    }

    private Config withSchema(Schema schema, Config config) {
        if (config != null) {
            // Cloned before the schema is set, so the source config, such as the template's, is
            // left unchanged; null passes through.
            config = config.clone();
            config.setSchema(schema);
        }
        return config;
    }

    @Override
    public Config getConfig() {
        return getConfig(false);
    }


    @Override
    public Config getConfig(boolean fillDefaults) {
        // Both branches start from getConfig0, so the defaults are filled from the
        // template-modified schema.
        return fillDefaults
                ? withDefaults(getConfig0(), this::getSchema)
                : getConfig0();
    }

    private static Config withDefaults(Config cfg, Supplier<Schema> getSchema) {
        // The schema supplier is called only after the config is made writable and tagged; a null
        // schema leaves the config without defaults.
        cfg = EnvInstance.writableConfig(cfg);
        cfg.forcePropertyTags(true);
        Schema schema = getSchema.get();
        if (schema != null) {
            schema.fillDefaults(cfg);
        }
        return cfg;
    }

    public Config getConfig0() {
        // A local config is returned as is, with no schema attached here, while a template config
        // gets a clone carrying this instance's modified schema.
        if (model.hasLocalConfig()) return model.getConfig();
        if (template != null) {
            // Without a local config or a template, null is returned, and withDefaults receives
            // that null.
            return withSchema(getSchema(), template.getConfig());
        }
        return null;
    }

    @Override
    @JsonIgnore
    public Config getAdapterConfig() {
        return withSchema(getAdapterSchema(), getAdapterConfig0());
    }
    private Config getAdapterConfig0() {
        // Order: local adapter config, then the template's only if it is local there, then the
        // module's adapter defaults. This last step checks module.getAdapter(), not the adapter
        // field.
        if (model.hasLocalAdapterConfig()) return model.getAdapterConfig();
        if (template != null && template.hasLocalAdapterConfig()) return template.getAdapterConfig();
        if (module.getAdapter() != null) {
            return module.getAdapterDefaults();
        }
        return null;
    }

    @Override
    public String getContainerId() {
        return model.getContainerId();
    }

    @Override
    public void setContainerId(String containerId) {
        model.setContainerId(containerId);
    }

    @Override
    public void setModuleVersion(String revision) {
        model.setModuleVersion(revision);
    }

    @Override
    public void setAdapterVersion(String revision) {
        model.setAdapterVersion(revision);
    }

    @Override
    public String toXML() {
        return model.toXML();
    }

    @Override
    public Schema getSchema() {
        // Example: a template with a modifier yields mod.apply(module schema). With no template,
        // or a template with no modifier, the module schema is returned unchanged.
        Schema orig = module.getSchema();
        SchemaModifier mod = template == null ? null : template.getSchemaModifier();
        if (mod != null) {
            return mod.apply(orig);
        }
        return orig;
    }

    @Override
    public Config asConfig() {
        return model.asConfig();
    }

    @Override
    public void update(Config cfg) {
        model.update(cfg);
    }

    @Override
    public Dependency getModuleDependency() {
        // Taken from module, which may be the UnresolvedModule built from the model's own
        // dependency.
        return module.asDependency();
    }

    @Override
    public String getAdapterVersion() {
        return adapter == null ? null : adapter.getVersion();
    }

    @Override
    public String toString()
    {
        return "EnvInstance-"+getId();
    }

}
