/*
 * Describes one configured module instance and how it appears in JSON: Jackson annotations keep
 * file handles, the schema, raw XML and the file manager out of the output. Configuration is held
 * both as Config objects and as XML text, with update and read methods for the main, adapter and
 * named plugin configs, and save to persist them. Default methods work out whether the instance is
 * configurable from its schema, take the target flag from the versioned module, and answer the
 * deprecated module lookups by wrapping the module dependency or by logging a warning and
 * returning null.
 */
package com.dorsavia.psrv.repo;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.Schema;
import com.dorsavia.fmk2.util.cfg.util.Configs;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.psrv.api.Dependency;
import com.dorsavia.psrv.api.ModuleInstance0;
import com.dorsavia.psrv.repo.impl.UnresolvedModule;

import java.io.File;
import java.util.Collection;

@JsonInclude(JsonInclude.Include.NON_DEFAULT)
public interface ModuleInstance extends ModuleInstance0, HasFileManager, Copyable<ModuleInstance> {
    Log __log = Logging.get(ModuleInstance.class);

    InstanceType getType();

    /**
     * @return object holding definition of module's properties, including documentation, script, etc
     */
    @JsonIgnore
    @Override
    Schema getSchema();

    /**
     * @return <code>true</code> iff the schema isn't empty
     */
    default boolean isConfigurable() {
        // Configurable only when a schema exists and has at least one property, at least one node,
        // or documentation; a null schema, or one with none of these, gives false.
        Schema s = getSchema();

        return (s != null) && (!s.getProperties().isEmpty() || s.getNodes().length > 0 || s.getDocumentation() != null);
    }

    /**
     * id of module's base package. set to null if this module is not part of a package
     * @return id
     */
    String getPackageId();

    /**
     * instance's release url, all resources for this instance are available below this url
     * @return url
     */
    String getUrl();

    /**
     * instance's unique key
     * @return key
     */
    String getKey();

    @JsonProperty
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    default boolean isConfigurableInTarget() {
        // Comes from getVersionedModule(), which by default wraps the module dependency in an
        // UnresolvedModule, so implementations that keep that default take the flag from that
        // wrapper.
        return getVersionedModule().isConfigurableInTarget();
    }

    @JsonIgnore
    @Deprecated
    String getWorkDir();

    @JsonProperty("hasLocalAdapterConfig")
    boolean hasLocalAdapterConfig();

    @JsonProperty("hasLocalConfig")
    boolean hasLocalConfig();

    @JsonProperty("hasConfigErrors")
    boolean hasConfigErrors();

    void setPluginConfig(String name, Config cfg);

    void setPluginConfigXml(String name, String cfg);

    Config getPluginConfig(String name, boolean create);

    default Config getPluginConfig(String id) {
        return getPluginConfig(id, false);
    }

    String getPluginConfigXml(String name);

    @JsonInclude
    String[] getPluginConfigNames();

    void updateConfig(Config cfg);

    default void updateConfig(String... atx) {
        // Accepts settings as ATX text, which Configs.parseATX turns into one Config before the
        // Config overload applies it.
        updateConfig(Configs.parseATX(atx));
    }

    void updateAdapterConfig(Config atx);

    void save();

    @JsonIgnore
    @Override
    FileManager getFileManager();

    void updateConfigXml(String xml);

    void updateAdapterConfigXml(String atx);

    @JsonIgnore
    String getConfigXml();

    @JsonIgnore
    String getAdapterConfigXml();

    boolean isDuplicated();

    @JsonIgnore
    File getDir();

    Collection<Dependency> getDependencies();

    @Deprecated
    @JsonIgnore
    @Override
    default VersionedModule getVersionedModule() {
        return new UnresolvedModule(getModuleDependency());
    }

    @Deprecated
    @JsonIgnore
    @Override
    default VersionedModule getAdapterModule() {
        // Logs a warning that names the implementing class and returns null, so callers must check
        // for null.
        __log.warn("getAdapterModule() not implemented in %s", getClass());
        return null;
    }

    @Deprecated
    @Override
    default Dependency getAdapterDependency() {
        __log.warn("getAdapterDependency() not implemented in %s", getClass());
        return null;
    }
}
