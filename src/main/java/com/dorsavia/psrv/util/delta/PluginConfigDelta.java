/*
 * Compares the plugin configurations of two module instances, name by name, and keeps a
 * ConfigDelta for each name whose configuration differs or that was removed in after.
 */
package com.dorsavia.psrv.util.delta;

import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.psrv.repo.EnvInstance;
import com.dorsavia.psrv.repo.ModuleInstance;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

public class PluginConfigDelta {

    private final Map<String, ConfigDelta> updated = new LinkedHashMap<>();

    public PluginConfigDelta(ModuleInstance before, ModuleInstance after, GenOptions opt) {
        // With no before instance nothing is recorded, even if after has plugin configs.
        if (before == null) return;

        for (String name : after.getPluginConfigNames()) {
            Config b = before.getPluginConfig(name);

            // A config missing in before falls back to the plugin's own config in the after
            // environment, so an after config equal to it is not reported; if the plugin is not
            // found, the delta compares from null.
            if (b == null) {
                // if config is absent in before, take the plugin's own config
                Optional<EnvInstance> plugin = opt.getAfter().findPlugin(name);
                if (plugin.isPresent()) {
                    b = plugin.get().getConfig(false);
                }
            }

            Config a = after.getPluginConfig(name);

            if (!Objects.equals(b, a)) {
                updated.put(name, new ConfigDelta(b, a, opt));
            }
        }

        // Names removed in after are added last; the LinkedHashMap keeps after names first and
        // removals after them.
        for (String name : before.getPluginConfigNames()) {
            if (after.getPluginConfig(name) == null) {
                updated.put(name, new ConfigDelta(before.getPluginConfig(name), null, opt));
            }
        }
    }

    public boolean isChanged() {
        return !updated.isEmpty();
    }

    public Map<String, ConfigDelta> getUpdated() {
        return updated;
    }
}
