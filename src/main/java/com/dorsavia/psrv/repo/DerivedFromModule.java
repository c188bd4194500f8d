/*
 * Instance contract whose features, targets, web-app and plugin flags, unresolved state, loggers
 * and metadata come from the VersionedModule returned by getModule. JSON output leaves out default
 * values at type level, but getFeatures carries a bare JsonInclude, so it is always included.
 */
package com.dorsavia.psrv.repo;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.dorsavia.fmk2.config.util.ConfigSerializer;
import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.Schema;
import com.dorsavia.psrv.api.ModuleFeature;
import com.dorsavia.psrv.api.ModuleTarget;

import java.util.Collection;
import java.util.Collections;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

@JsonInclude(JsonInclude.Include.NON_DEFAULT)
public interface DerivedFromModule extends ModuleInstance {
    default boolean isUnresolved() {
        return getModule().isUnresolved();
    }

    @NotNull
    VersionedModule getModule();

    VersionedModule getAdapter();

    @JsonInclude
    default Collection<ModuleFeature> getFeatures() {
        return getModule().getFeatures();
    }

    @JsonIgnore
    default Collection<String> getFeatureStrings() {
        // Maps each feature to its type and collects into a Set, so a type shared by several
        // features appears once.
        return getFeatures().stream().map(ModuleFeature::getType).collect(Collectors.toSet());
    }

    default Collection<ModuleTarget> getTargets() {
        return getModule().getModuleTargets();
    }

    boolean isDev();

    @JsonIgnore
    Schema getAdapterSchema();

    default boolean isWebApp() {
        return getModule().isWebApp();
    }

    default boolean isPlugin() {
        return getModule().isPlugin();
    }

    /**
     * The deprecated ModuleInstance accessors forward to getModule and getAdapter.
     */
    @Override
    @Deprecated
    default VersionedModule getVersionedModule() {
        return getModule();
    }

    @Override
    @Deprecated @JsonIgnore default VersionedModule getAdapterModule() {
        return getAdapter();
    }

    /**
     * Unlike the other defaults, loggers and metadata check for a null module and fall back to an
     * empty list or null.
     */
    default Collection<LoggerDesc> getLoggers() {
        VersionedModule module = getVersionedModule();
        if (module == null) {
            return Collections.emptyList();
        }
        return module.getLoggers();
    }

    @JsonSerialize(using = ConfigSerializer.class)
    default Config getMetadata() {
        VersionedModule module = getVersionedModule();
        if (module != null) {
            return module.getMetadata();
        }
        return null;
    }

}
