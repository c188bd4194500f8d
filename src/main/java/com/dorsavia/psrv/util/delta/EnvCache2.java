/*
 * Converts every model of the environment into an EnvInstance, indexes the instances by id in
 * stream order, and gives each one the same resolver, which is built over that same map. Default
 * plugins for each adapter are computed lazily and memoized by adapter id.
 */
package com.dorsavia.psrv.util.delta;

import com.dorsavia.psrv.repo.EnvInstance;
import com.dorsavia.psrv.repo.Environment;
import com.dorsavia.psrv.repo.fs.MapInstanceResolver;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

/**
 * The instances of one environment, resolved once against each other, and their default plugins.
 */
public class EnvCache2 {
    private final Environment env;
    private final Map<String, EnvInstance> instances = new LinkedHashMap<>();
    private final Map<String, Set<EnvInstance>> defaultPlugins = new HashMap<>();

    public EnvCache2(Environment env) {
        this.env = env;
        MapInstanceResolver resolver = new MapInstanceResolver(env, instances);
        env.streamModels().map(env::toEnvInstance).forEach(mi -> {
            instances.put(mi.getId(), mi);
            mi.setInstanceResolver(resolver);
        });
    }

    public Map<String, EnvInstance> getInstances() {
        return instances;
    }

    public Stream<EnvInstance> getDefaultPlugins(EnvInstance adapter) {
        // The set is computed on the first request for an adapter id, and later requests reuse it.
        return defaultPlugins.computeIfAbsent(adapter.getId(), k -> env.getDefaultPlugins(adapter)).stream();
    }

    public Optional<EnvInstance> findPlugin(String name) {
        // Matches plugins by id or by name and returns the first match in conversion order. If a
        // name equals one plugin's id and another plugin's name, whichever plugin was converted
        // first is returned.
        return instances.values().stream().filter(EnvInstance::isPlugin)
                .filter(p -> name.equals(p.getId()) || name.equals(p.getName())).findFirst();
    }
}
