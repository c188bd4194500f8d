/*
 * Finds the plugins that were attached to or detached from one instance. The create method builds
 * the before and after id sets and returns null when either instance is missing or the two sets
 * match; otherwise the constructor resolves each differing id in envAfter into an InstanceRef for
 * the added or removed set.
 */
package com.dorsavia.psrv.util.delta;

import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.psrv.api.ModuleInstance0;
import com.dorsavia.psrv.repo.CompositeInstance;
import com.dorsavia.psrv.repo.EnvInstance;
import com.dorsavia.psrv.repo.Environment;
import com.dorsavia.psrv.repo.ModuleInstance;

import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class PluginsDelta {
    private static final Log log = Logging.get(PluginsDelta.class);

    private final Set<InstanceRef> added = new HashSet<>();
    private final Set<InstanceRef> removed = new HashSet<>();

    public PluginsDelta(EnvInstance instance, Set<String> beforePlugins, Set<String> afterPlugins, Environment envBefore, Environment envAfter) {
        afterPlugins.forEach(id -> {
            if (!beforePlugins.contains(id)) {
                ModuleInstance plugin = envAfter.getModuleInstance(id, false);
                if (plugin != null) {
                    // Each ref pairs the plugin's process in envBefore, via InstanceDelta, with
                    // its container process in envAfter.
                    added.add(new InstanceRef(InstanceDelta.getProcessBefore(envBefore, plugin), envAfter.getProcess(plugin.getContainerId()), null, plugin));
                } else {
                    log.warn("Plugin %s not found in environment but is referenced in %s", id, instance.getId());
                }
            }
        });

        beforePlugins.forEach(id -> {
            if (!afterPlugins.contains(id)) {
                // Removed ids are also resolved in envAfter; an id absent there is dropped without
                // a log line, unlike the added case.
                ModuleInstance plugin = envAfter.getModuleInstance(id, false);
                if (plugin != null) {
                    removed.add(new InstanceRef(InstanceDelta.getProcessBefore(envBefore, plugin), envAfter.getProcess(plugin.getContainerId()), null, plugin));
                }
            }
        });
    }

    public Set<InstanceRef> getAdded() {
        return added;
    }


    public Set<InstanceRef> getRemoved() {
        return removed;
    }

    static PluginsDelta create(GenOptions opt, CompositeInstance before, EnvInstance after, Environment envBefore, Environment envAfter) {


        if (after == null || before == null) {
            return null;
        }

        // The default plugin stream is consumed once, in whichever branch runs.
        Stream<EnvInstance> autoPlugins = opt.getAfter().getDefaultPlugins(after);

        Set<String> beforePlugins;
        if (!before.getType().isTemplate()) {
            // Default plugins that did not exist in the before environment are added to the before
            // set, so newly created defaults do not appear as added.
            beforePlugins = new HashSet<>(((EnvInstance) before).getPluginIds());

            autoPlugins.forEach(plugin -> {
                boolean newPlugin = opt.getBefore().getInstances().get(plugin.getId()) == null;
                if (newPlugin) {
                    beforePlugins.add(plugin.getId());
                }
            });
        } else {
            // A template baseline has no plugin ids of its own, so its before set is just the
            // default plugins.
            beforePlugins = autoPlugins.map(ModuleInstance0::getId).collect(Collectors.toSet());
        }


        Set<String> afterPlugins = after.getPluginIds();
        // Matching sets return null, just as missing instances do, so a null result means no
        // plugin delta.
        if (beforePlugins.equals(afterPlugins)) {
            return null;
        }

        return new PluginsDelta(after, beforePlugins, afterPlugins, envBefore, envAfter);
    }
}
