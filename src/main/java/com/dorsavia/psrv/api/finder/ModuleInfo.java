/*
 * Read-only view of a module instance resource whose XML configuration blobs, held in its
 * metadata, are parsed once when the object is built. Plain attributes such as type, name, version
 * and container id are read from the metadata on each call.
 */
package com.dorsavia.psrv.api.finder;

import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.util.Configs;
import com.dorsavia.soa.resfind.ResourceInfo;

import java.util.HashMap;
import java.util.Map;

public class ModuleInfo {

    private final ResourceInfo resource;
    private final Config config;
    private final Config adapterConfig;
    private final Map<String, Config> pluginConfigs = new HashMap<>();

    public ModuleInfo(final ResourceInfo resource) {
        this.resource = resource;
        config = this.parseConfig("xmlConfig");
        adapterConfig = this.parseConfig("xmlAdapterConfig");
        // Each key with the prefix "xmlPluginConfig." registers a plugin config under the rest of
        // the key, so "xmlPluginConfig.audit" becomes plugin "audit".
        resource.getMetaData().forEach((key, value) -> {
            if (key.startsWith("xmlPluginConfig.")) {
                final String name = key.substring("xmlPluginConfig.".length());
                pluginConfigs.put(name, this.parseConfig(key));
            }
        });
    }

    public String getContainerId() {
        return resource.getMetaData("containerId");
    }

    private Config parseConfig(final String key) {
        // A missing key yields a newly created config instead of null, so getConfig and
        // getAdapterConfig need no null check.
        final String xmlConf = resource.getMetaData(key);
        if (xmlConf != null) {
            return Configs.parseXmlString(xmlConf);
        } else {
            return Configs.create();
        }
    }

    public String getType() {
        return resource.getMetaData("module");
    }

    public String getName() {
        return resource.getMetaData("name");
    }

    public String getVersion() {
        return resource.getMetaData("moduleVersion");
    }

    public Config getConfig() {
        return config;
    }

    public Config getAdapterConfig() {
        return adapterConfig;
    }

    public Config getPluginConfig(final String name) {
        // Returns null for a plugin name that had no matching metadata key.
        return pluginConfigs.get(name);
    }

    public ResourceInfo getResource() {
        return resource;
    }

    @Override
    public String toString() {
        return "ModuleInfo [" + this.getResource() + "]";
    }

}
