/*
 * Presents one module instance held by a remote server through the repository's module-instance
 * interface, reaching the server over HTTP through api.rest. Read accessors answer from the config
 * snapshot in the inherited cfg field. That snapshot is loaded at construction and replaced only
 * by reload. Write methods post to sub-paths of getUrl() and leave cfg unchanged, so a caller that
 * updates config and then reads it must call reload first. Schemas, config XML and plugin XML are
 * fetched from the server on every call rather than kept in cfg.
 */
package com.dorsavia.psrv.rest;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.PtyConfig;
import com.dorsavia.fmk2.util.cfg.Schema;
import com.dorsavia.fmk2.util.cfg.SchemaModifier;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.psrv.repo.ConfigOrigin;
import com.dorsavia.psrv.repo.FileManager;
import com.dorsavia.psrv.repo.InstancePkgInfo;
import com.dorsavia.psrv.repo.RepoInstance;
import com.dorsavia.psrv.repo.VersionedModule;
import com.dorsavia.psrv.repo.impl.CfgInstancePkgInfo;
import com.dorsavia.psrv.repo.impl.CfgModuleInstance;
import com.dorsavia.psrv.util.Maps;
import com.dorsavia.soa.impl.ibus.util.JsonUtils;

import java.io.File;
import java.util.Collection;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class RestModuleInstance extends CfgModuleInstance implements RepoInstance {
	private static final Log log = Logging.get(RestModuleInstance.class);
	
	/**
	 * Base path of the owning package clone; getUrl appends "/instance/" and the id to it.
	 */
	private final String parentUrl;
	private final RestApi api;
	private final RestFileAccessor files;
		
	/**
	 * Takes the id from the snapshot's "id" entry, so cfg must already hold the server's
	 * representation of the instance.
	 */
	public RestModuleInstance(String parentUrl, RestApi api, Config cfg) {
		this(parentUrl, api, cfg.getString("id"), cfg);
	}
	
	public RestModuleInstance(String parentUrl, RestApi api, String id) {
		// Costs one HTTP GET at construction: the map found at parentUrl + "/instance/" + id
		// becomes the snapshot.
		this(parentUrl, api, id, new PtyConfig(api.rest.getMap(parentUrl + "/instance/" + id)));
	}

	
	public RestModuleInstance(String parentUrl, RestApi api, String id, Config cfg) {
		super(id, cfg);
		// parentUrl must be assigned before the file accessor is built two lines down, because
		// getUrl reads it.
		this.parentUrl = parentUrl;
		this.api = api;
		this.files = new RestFileAccessor(api.rest, getUrl());
	}
	
	@Override
	public File getDir() {
		throw new IllegalStateException("N/A");
	}
	
	@Override
	public String getUrl() {
		// For parentUrl "/api/workspace/packageClone/p1" and id "i1" this gives
		// "/api/workspace/packageClone/p1/instance/i1".
		return parentUrl + "/instance/" + getId();
	}
	
	@Override
	public void save() {
		// Sends the whole local snapshot as properties; the server's response is not read back
		// into cfg.
		api.rest.postMap(getUrl(), cfg.toProperties());
	}
	
	@Override
	@JsonIgnore
	public VersionedModule getAdapterModule() {
		throw new IllegalStateException("TODO");
	}

	@Override
	public VersionedModule getVersionedModule() {
		// Builds a fresh wrapper on each call from the snapshot's "module" node, so getModule also
		// returns a new object every time.
		return new RestVersionedModule(api, cfg.getNode("module"));
	}

	@NotNull
	@Override
	public VersionedModule getModule()  {
		return getVersionedModule();
	}

	@Override
	public VersionedModule getAdapter() {
		return null;
	}

	@Override
	public boolean isDev() {
		return cfg.getBoolean("dev");
	}

	@Override
	public InstancePkgInfo getPackagingInfo() {
		return new CfgInstancePkgInfo(cfg.getNode("packagingInfo"));
	}
	
	@Override
	public void setTargetInstances(Collection<String> targets) {
		// The targets go to the server, paired with the key "targets" by Maps.mapify; the local
		// snapshot is not touched.
		api.rest.postMap(getUrl() + "/setTargets", Maps.mapify("targets", targets));
	}
	
	@Override
	public Set<String> getTargetInstances() {
		throw new RuntimeException("todo?");
	}
	
	@Override
	public Config getConfig() {
		// Reads the cached "config" node, so changes sent through updateConfig or updateConfigXml
		// appear here only after reload.
		return cfg.getNode("config", false);
	}

	@Override
	public ConfigOrigin getConfigOrigin() {
		return null;
	}

	@Override
	public Config getAdapterConfig() {
		throw new IllegalStateException("TODO");
	}

	@Override
	public ConfigOrigin getAdapterConfigOrigin() {
		return null;
	}
	
	@Override
	public void updateConfig(Config newConfig) {
		api.rest.post(getUrl() + "/config", newConfig.toJSON());
	}

	@Override
	public void updateAdapterConfig(Config adapterConfig) {
		api.rest.post(getUrl() + "/adapterConfig", adapterConfig.toJSON());
	}
	
	public void patchAdapterConfig(Config adapterConfig) {
		// The config the server sends back is discarded, and null is passed as its schema.
		api.rest.patchAndGetConfig(getUrl() + "/adapterConfig", adapterConfig.toJSON(), null);
	}

	@Override
	public FileManager getFileManager() {
		return files;
	}

	@Override
	public void setProcessSchema(Schema schema) {
	}
	
	@Override
	public Schema getProcessSchema() {
		return null;
	}

	@Override
	public void setSchemaModifier(SchemaModifier mod) {
		try {
			// Jackson's shared mapper turns the modifier into JSON text; its checked failure is
			// rethrown unchecked, so callers need no handler.
			String data = JsonUtils.MAPPER.writeValueAsString(mod);
			api.rest.post(getUrl() + "/schemaModifier", data);
		} catch (JsonProcessingException e) {
			throw new RuntimeException(e);
		}
	}
	
	@Override
	public SchemaModifier getSchemaModifier() {
		return null;
	}

	@Override
	public void setPackagingInfo(InstancePkgInfo info) {
	}

	@Override
	public void updateModule(VersionedModule module) {
		throw new RuntimeException("TODO");
	}

	@Override
	public void updateAdapter(VersionedModule module) {
		throw new RuntimeException("TODO");
	}

	@Override
	public void setIdPrefix(String idPrefix) {
		throw new RuntimeException("TODO");
	}

	@Override
	public String getIdPrefix() {
		throw new RuntimeException("TODO");
	}

	@Override
	public String getConfigXml() {
		try {
			// Any failure of the GET, checked or not, surfaces as a RuntimeException wrapping the
			// cause.
			return api.rest.getString(getUrl() + "/config/xml");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public String getAdapterConfigXml() {
		throw new IllegalStateException("TODO");
	}

	@Override
	public void updateConfigXml(String xml) {
		// The XML text is sent wrapped in a map under the key "data"; the adapter and plugin
		// variants below use the same shape.
		api.rest.post(getUrl() + "/config/xml", Maps.mapify("data", xml));
	}

	@Override
	public void updateAdapterConfigXml(String xml) {
		api.rest.post(getUrl() + "/adapterConfig/xml", Maps.mapify("data", xml));
	}

	@Override
	public void setPluginConfigXml(String pluginName, String xml) {
		api.rest.post(getUrl() + "/pluginConfig/" + pluginName + "/xml", Maps.mapify("data", xml));
	}

	@Override
	public String getWorkDir() {
		return cfg.getString("workDir");
	}

	@Override
	public boolean hasLocalAdapterConfig() {
		return cfg.getBoolean("hasLocalAdapterConfig");
	}

	@Override
	public boolean hasLocalConfig() {
		return cfg.getBoolean("hasLocalConfig");
	}

	@Override
	public boolean hasConfigErrors() {
		return cfg.getBoolean("hasConfigErrors");
	}
	
	@Override
	public Schema getSchema() {
		// Asked of the server on each call; nothing is cached in cfg.
		return api.getSchema(getUrl() + "/config/schema");
	}

	@Override
	public Schema getAdapterSchema() {
		return api.getSchema(getUrl() + "/adapterConfig/schema");
	}

	public void reload() {
		// Replaces the whole snapshot with a fresh GET of getUrl(), which is how changes posted by
		// the write methods become visible to the read accessors.
		this.cfg = new PtyConfig(api.rest.getMap(getUrl()));
	}

	@Override
	public void setPluginConfig(String pluginId, Config cfg) {
		throw new IllegalStateException("TODO");
	}

	@Override
	public Config getPluginConfig(String pluginId, boolean fillDefaults) {
		throw new IllegalStateException("TODO");
	}
	@Override
	public String getPluginConfigXml(String pluginName) {
		return api.rest.getString(getUrl() + "/pluginConfig/" + pluginName + "/xml");
	}

	@Override
	public String[] getPluginConfigNames() {
		throw new IllegalStateException("TODO");
	}

}
