/*
 * Presents a module descriptor held in a Config tree through the VersionedModule interface,
 * reading every property from cfg on each call rather than caching it, so changes to the shared
 * cfg are seen by later calls. Identity is the org, name and version triple: toString, equals,
 * hashCode and asDependency are all built from those three getters. Adapter, loggers, Ivy confs,
 * schedule and metadata come from child nodes of cfg, with fallbacks when those nodes are absent.
 */
package com.dorsavia.psrv.repo.impl;

import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.psrv.api.Dependency;
import com.dorsavia.psrv.api.ModuleFeature;
import com.dorsavia.psrv.api.ModuleTarget;
import com.dorsavia.psrv.api.impl.CfgDependency;
import com.dorsavia.psrv.api.impl.CfgModuleFeature;
import com.dorsavia.psrv.api.impl.CfgModuleTarget;
import com.dorsavia.psrv.repo.LoggerDesc;
import com.dorsavia.psrv.repo.ScheduleInfo;
import com.dorsavia.psrv.repo.VersionedModule;
import com.dorsavia.psrv.util.ivy.BasicDependency;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public abstract class CfgVersionedModule implements VersionedModule {

    /**
     * Used only by getLoggers, to warn when no logger can be derived.
     */
    private static final Log log = Logging.get(CfgVersionedModule.class);

    /**
     * Backing config, returned as-is by asConfig, so callers holding it share state with every
     * getter here.
     */
    protected final Config cfg;

    public CfgVersionedModule(Config cfg) {
        this.cfg = cfg;
    }

    @Override
    public String getOrg() {
        return S.VersionedModule.ORG.get(cfg);
    }

    @Override
    public String getName() {
        return S.VersionedModule.NAME.get(cfg);
    }

    @Override
    public String getLabel() {
        return S.VersionedModule.LABEL.get(cfg);
    }

    @Override
    public String getVersion() {
        return S.VersionedModule.REV.get(cfg);
    }

    @Override
    public String getCategory() {
        return S.VersionedModule.CATEGORY.get(cfg);
    }

    @Override
    public String getDescription() {
        return S.VersionedModule.DESCRIPTION.get(cfg);
    }

    @Override
    public Dependency getAdapter() {
        // A new CfgDependency is built around a clone of the adapter node on each call; null means
        // cfg has no adapter node.
        Config ad = cfg.getNode("adapter", false);
        return ad != null
                ? new CfgDependency(ad.clone())
                : null;
    }

    @Override
    public Config getAdapterDefaults() {
        // Unlike getAdapter, the defaults node is returned from the live cfg without cloning; the
        // result is null when the adapter node is absent, or when getNode finds no defaults node
        // under it.
        Config ad = cfg.getNode("adapter", false);
        return ad != null
                ? ad.getNode("defaults", false)
                : null;
    }

    @Override
    public boolean isWebApp() {
        return S.VersionedModule.IS_WEB_APP.getBool(cfg);
    }

    @Override
    public boolean isHotBackup() {
        return S.VersionedModule.IS_HOT_BACKUP.getBool(cfg);
    }

    @Override
    public boolean isPlugin() {
        return S.VersionedModule.IS_PLUGIN.getBool(cfg);
    }

    @Override
    public boolean isConfigurableInTarget() {
        return S.VersionedModule.IS_CONFIGURABLE_IN_TARGET.getBool(cfg);
    }

    @Override
    public boolean isAgent() {
        // Only the presence of the java agent key is tested, not its value, so this agrees with
        // getJavaAgent returning a set value.
        return S.VersionedModule.JAVA_AGENT.isSet(cfg);
    }

    @Override
    public boolean isExportSystemProperties() {
        return S.VersionedModule.IS_EXPORT_SYSTEM_PROPERTIES.getBool(cfg);
    }

    @Override
    public Set<String> getExportedSystemProperties() {
        return S.VersionedModule.EXPORTED_SYSTEM_PROPERTIES.getSet(cfg);
    }

    @Override
    public String getJavaAgent() {
        return S.VersionedModule.JAVA_AGENT.get(cfg);
    }

    @Override
    public boolean isDev() {
        return S.VersionedModule.DEV.get(cfg);
    }

    @Deprecated
    @Override
    public Collection<ModuleFeature> getTargets() {
        return CfgModuleFeature.extractTargets(cfg);
    }

    @Override
    public Collection<ModuleFeature> getFeatures() {
        return CfgModuleFeature.extractFeatures(cfg);
    }

    @Override
    public Collection<ModuleTarget> getModuleTargets() {
        return CfgModuleTarget.extractTargets(cfg);
    }

    @Override
    public Dependency asDependency() {
        return new BasicDependency(getOrg(), getName(), getVersion(), null);
    }

    @Override
    public String getConfigBuilderClass() {
        return S.VersionedModule.CONFIG_BUILDER_CLASS.get(cfg);
    }

    @Override
    public Collection<LoggerDesc> getLoggers() {
        ArrayList<LoggerDesc> res = new ArrayList<>();
        // Each logger child node yields one descriptor from its name and label attributes, in node
        // order.
        cfg.getNodes("logger").forEach(n ->
                res.add(new LoggerDescImpl(n.getString("name"), n.getString("label"))));
        if (res.isEmpty()) {
            String cls = getConfigBuilderClass();
            if (cls != null) {
                // Fallback when no logger nodes exist: the package part of the config builder
                // class serves as both name and label, e.g. a.b.Builder gives a.b.
                String logger = cls.substring(0, cls.lastIndexOf("."));
                res.add(new LoggerDescImpl(logger, logger));
            }
            else if (isResolved()) {
                log.warn("No %s in %s", S.VersionedModule.CONFIG_BUILDER_CLASS, this);
            }
        }
        return res;
    }

    @Override
    public ScheduleInfo getScheduleInfo() {
        return CfgScheduleInfo.fromConfig(cfg.getNode("schedule", false));
    }

    @Override
    public List<String> getIvyConfs() {
        // The result always begins with default, followed by the extra confs in configured order,
        // e.g. extras test,docs give default,test,docs.
        if (S.VersionedModule.EXTRA_CONFS.isSet(cfg)) {
            List<String> confs = new ArrayList<>();
            confs.add("default");
            confs.addAll(getExtraConfs());
            return confs;
        }
        // Immutable single-element list, so callers must not add to it.
        return Collections.singletonList("default");
    }

    @Override
    public List<String> getExtraConfs() {
        if (!S.VersionedModule.EXTRA_CONFS.isSet(cfg))
            return Collections.emptyList();

        // Fixed-size list view over the configured array: set works, add and remove throw.
        return Arrays.asList(S.VersionedModule.EXTRA_CONFS.get(cfg));
    }

    @Override
    public Config getMetadata() {
        return cfg.getNode(S.VersionedModule.metadata._SCHEMA.getName(), false);
    }

    @Override
    public Config asConfig() {
        return cfg;
    }

    @Override
    public String toString() {
        return getOrg()
                + ':'
                + getName()
                + ':'
                + getVersion();
    }

    @Override
    public boolean equals(Object obj) {
        // Any VersionedModule implementation can be equal to this one; the instanceof test also
        // rejects null before the identity shortcut.
        if (!(obj instanceof VersionedModule))
            return false;

        if (this == obj)
            return true;

        VersionedModule that = (VersionedModule) obj;
        return Objects.equals(getName(), that.getName())
                && Objects.equals(getOrg(), that.getOrg())
                && Objects.equals(getVersion(), that.getVersion());
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, so equal modules hash alike; a null part
        // contributes 0.
        return Objects.hashCode(getOrg())*31
                + Objects.hashCode(getName())*7
                + Objects.hashCode(getVersion());
    }

}
