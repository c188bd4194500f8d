/*
 * A module instance within an environment. It adds environment access, plugin lookup, plugin-id
 * handling, target instances and helpers that return editable configs. Plugin ids change only
 * through setPluginIds: the add and remove defaults build a new set from getPluginIds and pass it
 * back. Instances cannot be copied, and isConfigurableInTarget comes from the module.
 */
package com.dorsavia.psrv.repo;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.ConfigImpl;
import com.dorsavia.fmk2.util.cfg.Schema;
import com.dorsavia.psrv.api.Dependency;
import com.dorsavia.psrv.repo.fs.EnvInstanceResolver;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public interface EnvInstance extends CompositeInstance {
    /**
     * The environment this instance is a member of.
     *
     * @return the environment whose process composition references this module
     */
    @JsonIgnore
    Environment getEnvironment();

    void setInstanceResolver(EnvInstanceResolver compositeInstanceResolver);

    /**
     * Finds a plugin instance.
     *
     * @param pluginName the plugin instance ID or the registered plugin point name
     * @return the plugin or an empty optional, if not found
     */
    Optional<EnvInstance> findPlugin(String pluginName);


    @JsonIgnore
    Collection<EnvInstance> getTargetInstances();

    @JsonInclude
    Set<String> getPluginIds();

    void setPluginIds(Collection<String> pluginIds);

    default void addPluginId(String pluginId) {
        addPluginIds(Collections.singleton(pluginId));
    }

    default void addPluginIds(Collection<String> newIds) {
        // Collecting into a set merges duplicates: current {a, b} plus [b, c] gives {a, b, c}.
        setPluginIds(Stream.concat(getPluginIds().stream(), newIds.stream()).collect(Collectors.toSet()));
    }

    default void removePluginId(String pluginId) {
        removePluginIds(Collections.singleton(pluginId));
    }

    default void removePluginIds(Collection<String> ids) {
        // Copies first so the set returned by getPluginIds is not changed in place; ids not
        // present are ignored.
        Set<String> instances = new HashSet<>(getPluginIds());
        instances.removeAll(ids);
        setPluginIds(instances);
    }

    String getDuplicateId();

    @Override
    default boolean isConfigurableInTarget() {
        return getModule().isConfigurableInTarget();
    }

    Config getConfig(boolean withDefaults);

    @Override
    Dependency getAdapterDependency();

    @Override
    default EnvInstance copy() {
        // Any attempt to copy an environment instance fails with this exception.
        throw new IllegalStateException("Not editable");
    }

    default Config writableConfig() {
        return writableConfig(getConfig());
    }

    /**
     * Null becomes a new empty ConfigImpl and a frozen config is replaced by its clone. An
     * unfrozen config is returned as is, so edits reach that same object.
     */
    static Config writableConfig(Config cfg) {
        if (cfg == null)
            cfg = new ConfigImpl();
        else if (cfg.isFrozen())
            cfg = cfg.clone();
        return cfg;
    }

    /**
     * Applies the same null and frozen handling to the config of the named plugin point.
     */
    default Config writablePluginConfig(String pointName) {
        return writableConfig(getPluginConfig(pointName));
    }

    Schema getPluginSchema(String pointName);
}
