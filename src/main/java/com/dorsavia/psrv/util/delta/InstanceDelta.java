/*
 * Compares one module instance between two environments: its config, adapter config, instance
 * properties, plugin config, files and, for non-plugin instances, its plugins. The superclass
 * keeps the instances exactly as passed. Every comparison instead uses copies looked up by id in
 * the options' environment caches, so opt.setEnv must already have run. isChanged folds the parts
 * into a yes/no answer for a deployment phase.
 */
package com.dorsavia.psrv.util.delta;

import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.psrv.repo.CompositeInstance;
import com.dorsavia.psrv.repo.EnvInstance;
import com.dorsavia.psrv.repo.Environment;
import com.dorsavia.psrv.repo.ModuleInstance;
import com.dorsavia.psrv.util.delta.cli.Phase;

import java.util.Objects;

public class InstanceDelta extends InstanceRef {
    private final FilesDelta files;
    private final ConfigDelta config, adapter, props;
    private final PluginConfigDelta plugins;
    private final PluginsDelta pluginsDelta;
    private final GenOptions opt;
    private final boolean cloned, parentCloned;

    InstanceDelta(Environment envBefore, Environment envAfter, GenOptions opt,
            com.dorsavia.psrv.repo.Process processAfter, CompositeInstance before,
            CompositeInstance after, boolean cloned, boolean parentCloned) {
        // Receives the instances as given, before they are swapped for the cached copies below.
        super(getProcessBefore(envBefore, before), processAfter, before, after);
        this.opt = opt;
        // Only an EnvInstance before is swapped; a null before stays null and stands for a new
        // instance.
        before = before instanceof EnvInstance
                ? (CompositeInstance) opt.getBefore().getInstances().get(before.getId())
                : before;
        // The after instance is always taken from the cache and must be present there.
        after = (CompositeInstance) opt.getAfter().getInstances().get(after.getId());

        this.cloned = cloned;
        this.parentCloned = parentCloned;
        config = checkConfig(before, after);
        adapter = checkAdapter(before, after);
        // The null options argument is cast to pick the overload, so instance props are compared
        // without the property filter.
        props = new ConfigDelta(before == null ? null : before.asConfig(), after.asConfig(),
                (GenOptions) null);
        plugins = new PluginConfigDelta(before, after, opt);
        files = FilesDelta.checkFiles(before, after);
        // A non-plugin after instance is treated as an EnvInstance here.
        if (!after.isPlugin()) {
            pluginsDelta = PluginsDelta.create(opt, before, (EnvInstance) after, envBefore,
                    envAfter);
        } else {
            pluginsDelta = null;
        }
    }

    static com.dorsavia.psrv.repo.Process getProcessBefore(Environment envBefore,
            ModuleInstance before) {
        return before != null && envBefore != null
                ? envBefore.getProcess(before.getContainerId(), false)
                : null;
    }

    private ConfigDelta checkConfig(ModuleInstance before, ModuleInstance after) {
        Config beforeConfig = before == null ? null : before.getConfig();
        boolean beforeHasLocal = before != null && before.hasLocalConfig();
        // An EnvInstance without its own local config still counts as having one whenever it
        // returns a config, so its values take part in the comparison.
        if (before != null && !before.hasLocalConfig() && before instanceof EnvInstance) {
            beforeHasLocal = beforeConfig != null;
        }
        return getConfigDelta0(beforeHasLocal, beforeConfig, after.hasLocalConfig(),
                after.getConfig());
    }

    private ConfigDelta checkAdapter(ModuleInstance before, ModuleInstance after) {
        Config beforeConfig = before == null ? null : before.getAdapterConfig();
        boolean beforeHasLocal = before != null && before.hasLocalAdapterConfig();
        if (before != null && !before.hasLocalAdapterConfig() && before instanceof EnvInstance) {
            beforeHasLocal = beforeConfig != null;
        }
        return getConfigDelta0(beforeHasLocal, beforeConfig, after.hasLocalAdapterConfig(),
                after.getAdapterConfig());
    }

    private ConfigDelta getConfigDelta0(boolean beforeHasLocal, Config before, boolean afterHasLocal,
            Config after) {
        // Equal configs give an empty delta. Otherwise a side without local config is passed as
        // null, e.g. an inherited before config X against a local after config Y gives a delta
        // from null to Y.
        if (!Objects.equals(before, after)) {
            return new ConfigDelta(beforeHasLocal ? before : null, afterHasLocal ? after : null,
                    opt);
        } else {
            return new ConfigDelta(null, null, (GenOptions) null);
        }
    }

    public ConfigDelta getConfig() {
        return config;
    }

    public ConfigDelta getAdapterConfig() {
        return adapter;
    }

    public ConfigDelta getInstanceProps() {
        return props;
    }

    public FilesDelta getFiles() {
        return files;
    }

    public PluginConfigDelta getPlugins() {
        return plugins;
    }

    public boolean isChanged(Phase phase) {
        if (phase == null) {
            return isChanged(Phase.INSTALL);
        }

        switch (phase) {
            case INSTALL:
                // Among the instance props only a name change counts, and a non-null pluginsDelta
                // on its own marks the instance as changed.
                return config.isChanged() || adapter.isChanged() || files.isChanged()
                        || props.isUpdated("name") || plugins.isChanged()
                        || pluginsDelta != null;
            // Only INSTALL is handled; any other phase throws.
            default:
                throw new IllegalStateException(phase.toString());
        }
    }

    public PluginsDelta getPluginsDelta() {
        return pluginsDelta;
    }

    public boolean isCloned() {
        return cloned;
    }

    public boolean isParentCloned() {
        return parentCloned;
    }
}
