/*
 * Collects, in insertion order, the preview items for a package install: groups, processes and
 * modules, each typed as an IPItem. The no-arg JsonCreator constructors and setItems let Jackson
 * rebuild it from JSON, while getPackage is JsonIgnore, so the package is not serialized and stays
 * null after deserialization.
 */
package com.dorsavia.psrv.repo.impl;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.dorsavia.psrv.repo.ProcessType;
import com.dorsavia.psrv.repo.RepoInstance;
import com.dorsavia.psrv.repo.VersionedPackage;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class InstallPreview {

    public static class IPItem {
        public IPType type;
        public String id;
        public String name;
        public String key;
        /**
         * Insertion-ordered; adding an existing name replaces its value but keeps its first
         * position.
         */
        public LinkedHashMap<String, String> properties = new LinkedHashMap<>();

        @JsonCreator
        public IPItem() {
        }

        public IPItem(IPType type, String id, String name, String key) {
            this.type = type;
            this.id = id;
            this.name = name;
            this.key = key;
        }

        public void addProperty(String name, String value) {
            properties.put(name, value);
        }
    }

    public static enum IPType {
        group,
        process,
        plugins,
        module,
        plugin;
    }

    private VersionedPackage versionedPackage;

    @JsonCreator
    public InstallPreview() {
    }

    public InstallPreview(VersionedPackage versionedPackage) {
        this.versionedPackage = versionedPackage;
    }

    @JsonIgnore
    public VersionedPackage getPackage() {
        return versionedPackage;
    }

    private List<IPItem> items = new ArrayList<>();

    public void addGroup(String groupId) {
        add(IPType.group, groupId, null, null);
    }

    public void addProcess(ProcessType type, String id, String name, String key) {
        // Plugin containers become plugins items; every other process type becomes process.
        add(type == ProcessType.PLUGIN_CONTAINER ? IPType.plugins : IPType.process, id, name, key);
    }

    public IPItem addModule(RepoInstance src, String id, String name, String key) {
        // The item type follows src.isPlugin, choosing between plugin and module.
        return add(src.isPlugin() ? IPType.plugin : IPType.module, id, name, key);
    }

    /**
     * The item is returned so callers can attach properties after adding it.
     */
    private IPItem add(IPType type, String id, String name, String key) {
        IPItem item = new IPItem(type, id, name, key);
        items.add(item);
        return item;
    }

    public List<IPItem> getItems() {
        return items;
    }

    public void setItems(List<IPItem> items) {
        this.items = items;
    }

    public IPItem getByKey(String key) {
        // Returns the earliest item with the key, or null if none; items whose key is null never
        // match.
        return items.stream().filter(i -> key.equals(i.key)).findFirst().orElse(null);
    }

}
