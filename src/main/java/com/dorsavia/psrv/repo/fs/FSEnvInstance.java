/*
 * An environment's module instance that also keeps a set of plugin ids, stored as plugin children
 * with an id value under a plugins node of its config. Reads come from the live config.
 * setPluginIds edits a clone, swaps it in only once the new list is built, and then saves.
 * addPluginIds merges the new ids with the existing ones through setPluginIds, so it saves too.
 */
package com.dorsavia.psrv.repo.fs;

import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.util.Configs;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.psrv.repo.Environment;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class FSEnvInstance extends FSModuleInstance {
    private static final Log log = Logging.get(FSEnvInstance.class);

    public FSEnvInstance( Environment env, File dir, Config cfg) {
        super(env, dir, cfg);
    }

    @Override
    public FSEnvInstance copy() {
        return (FSEnvInstance)super.clone();
    }

    public String getDuplicateId() {
        return DUPLICATE_ID.get(cfg);
    }

    @Override
    FSEnvInstance onSave(Consumer<FSModuleInstance> run) {
        // Narrows the return type so callers keep the FSEnvInstance type when chaining.
        return (FSEnvInstance)super.onSave(run);
    }

    public void addPluginIds(Collection<String> newIds) {
        // Duplicates between the old and new ids collapse in the set. Sorting happens later, in
        // setPluginIds.
        setPluginIds(Stream.concat(getPluginIds().stream(), newIds.stream())
                .collect(Collectors.toSet()));
    }

    public Set<String> getPluginIds() {
        Config plugins = asConfig().getNode("plugins", false);
        // An instance without a plugins node reports no plugins rather than failing.
        if (plugins == null)
            return Collections.emptySet();
        return plugins.getNodes("plugin")
                .stream()
                .map(c -> c.getString("id"))
                .collect(Collectors.toSet());
    }

    public void setPluginIds(Collection<String> ids) {
        // Works on a clone so the live config is untouched until the new plugin list is complete.
        Config cfg = this.cfg.clone();
        Config plugins = cfg.getNode("plugins", false);
        if (plugins == null) {
            if (log.isDebugEnabled())
                log.debug("No <plugins> node in %s/instance.xml", getDir());
            // A missing plugins node is created before the plugin children are replaced.
            cfg.addNode("plugins", Configs.create());
            plugins = cfg.getNode("plugins");
        }
        // The ids are sorted and made distinct before they are stored, so ["b","a","b"] is written
        // as a then b.
        plugins.replaceNodes("plugin", ids.stream()
                .sorted()
                .distinct()
                .map(FSEnvInstance::toPluginNode)
                .collect(Collectors.toList()));
        this.cfg = cfg;
        save();

    }

    /**
     * Each node is named "plugin" and carries the id as its only value.
     */
    private static Config toPluginNode(String id) {
        Config cfg = Configs.create("id", id);
        cfg.setName("plugin");
        return cfg;
    }

}
