/*
 * Wraps a file-system instance model and adds the resolved module and optional adapter that the
 * model only names as dependencies. Nearly every call is passed straight to the model, so the
 * model's config holds the persisted state. A few methods combine the two sources: packaging info
 * is filled from module metadata, adapter config falls back to module defaults, and the module
 * dependency takes its revision from the resolved module. The module and adapter can be swapped
 * later, and the model is told to pin their new versions.
 */
package com.dorsavia.psrv.repo.fs;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.Schema;
import com.dorsavia.fmk2.util.cfg.SchemaModifier;
import com.dorsavia.fmk2.util.cfg.util.Configs;
import com.dorsavia.psrv.api.Dependency;
import com.dorsavia.psrv.api.impl.CfgDependency;
import com.dorsavia.psrv.repo.ConfigOrigin;
import com.dorsavia.psrv.repo.FileManager;
import com.dorsavia.psrv.repo.InstancePkgInfo;
import com.dorsavia.psrv.repo.InstanceType;
import com.dorsavia.psrv.repo.RepoInstance;
import com.dorsavia.psrv.repo.VersionedModule;
import com.dorsavia.psrv.repo.impl.CfgInstancePkgInfo;
import com.dorsavia.psrv.repo.impl.S;
import com.dorsavia.psrv.repo.impl.UnresolvedModule;

import java.io.File;
import java.util.Collection;
import java.util.function.BiConsumer;

import org.jetbrains.annotations.NotNull;

public class RepoInstanceImpl implements RepoInstance
{
	///////////////////////////////////////////////////////////////////////////////////////////////
	// Repository instance, corresponding to a file system folder.
	///////////////////////////////////////////////////////////////////////////////////////////////

	private final FSRepoModuleInstance model;
	/**
	 * Never null once built, because the constructor puts an UnresolvedModule in place of a
	 * missing one.
	 */
	private VersionedModule module;			// repo module
	private VersionedModule adapter;		// repo module adapter, may be null
	/**
	 * Set only through setId; when non-null it wins over the id stored in the model.
	 */
	private String overriddenId;

	public RepoInstanceImpl(FSRepoModuleInstance model, VersionedModule module, VersionedModule adapter)
	{
		this.model = model;
		// A module that failed to resolve still gets an object built from the model's own module
		// dependency, so callers such as isDev and getSchema need no null check.
		this.module = module != null ? module : new UnresolvedModule(model.getModuleDependency());
		this.adapter = adapter;
	}

	@Override
	public RepoInstance copy()
	{
		// The model goes through its copy method, but the same module and adapter objects are
		// passed to the copy. updateModule or updateAdapter on one instance replaces the reference
		// only in that instance.
		return new RepoInstanceImpl(model.copy(), module, adapter);
	}

	@Override
	public void setProcessSchema(Schema schema)
	{
		model.setProcessSchema(schema);
	}

	@Override
	public void setKey(String key)
	{
		model.setKey(key);
	}

	@Override
	public void setPackagingInfo(InstancePkgInfo info)
	{
		model.setPackagingInfo(info);
	}

	@Override @NotNull
	public VersionedModule getModule()
	{
		return module;
	}

	@Override
	public VersionedModule getAdapter()
	{
		return adapter;
	}

	@Override
	public Dependency getAdapterDependency()
	{
		return adapter == null ? null : adapter.asDependency();
	}

	@Override
	public boolean isDev()
	{
		return module.isDev();
	}

	@Override
	public Schema getAdapterSchema()
	{
		return adapter == null ? null : adapter.getSchema();
	}

	@Override
	public InstanceType getType()
	{
		// The answer does not depend on the model; every instance of this class reports TEMPLATE.
		return InstanceType.TEMPLATE;
	}

	@Override
	public String getPackageId()
	{
		return model.getPackageId();
	}

	@Override
	public String getUrl()
	{
		return model.getUrl();
	}

	@Override
	public String getKey()
	{
		return model.getKey();
	}

	@Override
	public InstancePkgInfo getPackagingInfo()
	{
		InstancePkgInfo info = model.getPackagingInfo();
		// With no packaging info in the model, an empty config-backed info is created so the
		// module values below still have somewhere to go.
		if (info == null) {
			info = new CfgInstancePkgInfo(Configs.create());
		}
		// Description, category and label are each taken from the module only when the info lacks
		// them. For example, info with no label and a module labelled "A" returns "A", while an
		// info label "B" stays "B". When the info is not frozen, the object the model returned is
		// changed in place.
		info = patch(info, info.getDescription(), module.getDescription(), InstancePkgInfo::setDescription);
		info = patch(info, info.getCategory(), module.getCategory(), InstancePkgInfo::setCategory);
		info = patch(info, info.getLabel(), module.getLabel(), InstancePkgInfo::setLabel);
		return info;
	}

	/**
	 * Returns either the given info or, when it was frozen, a clone holding the change. The caller
	 * must keep the returned value, because later patches must build on it.
	 */
	private static InstancePkgInfo patch(
			InstancePkgInfo info,
			String inPkg, String inModule,
			BiConsumer<InstancePkgInfo, String> setter)
	{
		if (inPkg == null && inModule != null)
		{
			// A frozen config is cloned first, so the setter runs on the clone and not on the
			// frozen object.
			if (info.asConfig().isFrozen()) {
				info = info.clone();
			}
			setter.accept(info, inModule);
		}
		return info;
	}


	@Override
	public Schema getProcessSchema()
	{
		return model.getProcessSchema();
	}

	@Override
	public SchemaModifier getSchemaModifier()
	{
		return model.getSchemaModifier();
	}

	@Override
	public String getWorkDir()
	{
		return model.getWorkDir();
	}

	@Override
	public boolean hasLocalAdapterConfig()
	{
		return model.hasLocalAdapterConfig();
	}

	@Override
	public boolean hasLocalConfig()
	{
		return model.hasLocalConfig();
	}

	@Override
	public void setPluginConfig(String pluginName, Config cfg)
	{
		model.setPluginConfig(pluginName, cfg);
	}

	@Override
	public void setPluginConfigXml(String pluginName, String xml)
	{
		model.setPluginConfigXml(pluginName, xml);
	}

	@Override
	public Config getPluginConfig(String pluginName, boolean fillDefaults)
	{
		return model.getPluginConfig(pluginName, fillDefaults);
	}

	@Override
	public String getPluginConfigXml(String pluginName)
	{
		return model.getPluginConfigXml(pluginName);
	}

	@Override
	public String[] getPluginConfigNames()
	{
		return model.getPluginConfigNames();
	}

	@Override
	public void updateConfig(Config newConfig)
	{
		model.updateConfig(newConfig);
	}

	@Override
	public void updateAdapterConfig(Config adapterConfig)
	{
		model.updateAdapterConfig(adapterConfig);
	}

	@Override
	public void save()
	{
		model.save();
	}

	@Override
	public FileManager getFileManager()
	{
		return model.getFileManager();
	}

	@Override
	public void setSchemaModifier(SchemaModifier mod)
	{
		model.setSchemaModifier(mod);
	}

	@Override
	public void updateConfigXml(String xml)
	{
		model.updateConfigXml(xml);
	}

	@Override
	public void updateAdapterConfigXml(String xml)
	{
		model.updateAdapterConfigXml(xml);
	}

	@Override
	public String getConfigXml()
	{
		return model.getConfigXml();
	}

	@Override
	public String getAdapterConfigXml()
	{
		return model.getAdapterConfigXml();
	}

	@Override
	public ConfigOrigin getConfigOrigin()
	{
		// Only PACKAGE or NONE can come back, chosen by whether the model has a local config.
		return model.hasLocalConfig() ? ConfigOrigin.PACKAGE : ConfigOrigin.NONE;
	}

	@Override
	public ConfigOrigin getAdapterConfigOrigin()
	{
		return model.hasLocalAdapterConfig() ? ConfigOrigin.PACKAGE : ConfigOrigin.NONE;
	}

	@Override
	public boolean isDuplicated() {
		// Always false for this implementation.
		return false;
	}

	@Override
	public void setModuleOrg(String org)
	{
		model.setModuleOrg(org);
	}

	@Override
	public File getDir()
	{
		return model.getDir();
	}

	@Override
	public Collection<Dependency> getDependencies()
	{
		return model.getDependencies();
	}

	@Override
	public String getId()
	{
		if (overriddenId != null) {
			return overriddenId;
		}
		return model.getId();
	}

	public void setId(String id)
	{
		// The id is kept in the field and also written into the model's config. Nothing is saved
		// here, unlike setIdPrefix.
		overriddenId = id;
		S.ModuleInstance.ID.set(model.asConfig(), id);
	}

	@Override
	public String getName()
	{
		return model.getName();
	}

	@Override
	public void setName(String name, boolean save)
	{
		model.setName(name, save);
	}

	@JsonIgnore
	@Override
	public Config getConfig()
	{
		return model.getConfig();
	}

	@JsonIgnore
	@Override
	public Config getAdapterConfig()
	{
		// Lookup order: a local adapter config first. Next come the module's adapter defaults,
		// when the module declares an adapter dependency, whether or not that adapter resolved.
		// Otherwise the result is null.
		if (model.hasLocalAdapterConfig()) {
			return model.getAdapterConfig();
		}
		if (module.getAdapter() != null) {
			return module.getAdapterDefaults();
		}
		return null;
	}

	@Override
	public String getContainerId()
	{
		return model.getContainerId();
	}

	@Override
	public void setContainerId(String containerId)
	{
		model.setContainerId(containerId);
	}

	@Override
	public void setModuleVersion(String revision)
	{
		model.setModuleVersion(revision);
	}

	@Override
	public void updateModule(VersionedModule mod)
	{
		this.module = mod;
		// The model records the new module's version, so a later save keeps this revision. A null
		// module fails here.
		model.setModuleVersion(mod.getVersion());  // pin the updated revision
	}

	@Override
	public void updateAdapter(VersionedModule module)
	{
		this.adapter = module;
		// Same as updateModule, but for the adapter version; a null module fails here as well.
		model.setAdapterVersion(module.getVersion());  // pin the updated revision
	}

	@Override
	public void setIdPrefix(String idPrefix)
	{
		S.ModuleInstance.ID_PREFIX.set(model.asConfig(), idPrefix);
		// Unlike setId, the change is saved at once.
		model.save();
	}

	@Override
	public String getIdPrefix()
	{
		return S.ModuleInstance.ID_PREFIX.get(model.asConfig());
	}

	@Override
	public void setAdapterVersion(String revision)
	{
		model.setAdapterVersion(revision);
	}

	@Override
	public String toXML()
	{
		return model.toXML();
	}

	@Override
	public Schema getSchema()
	{
		return module.getSchema();
	}

	@Override
	public Config asConfig()
	{
		return model.asConfig();
	}

	@Override
	public void update(Config cfg)
	{
		model.update(cfg);
	}

	@Override
	public Dependency getModuleDependency()
	{
		// override the revision with the resolved module's one
		Dependency dep = module.asDependency();
		// The model's dependency must be a CfgDependency, or the cast throws ClassCastException.
		// Its revision is then replaced by the resolved module's revision.
		CfgDependency mod = (CfgDependency) model.getModuleDependency();
		mod.setRev(dep.getRevision());
		return mod;
	}

	@Override
	public String getAdapterVersion()
	{
		return model.getAdapterVersion();
	}

	@Override
	public boolean hasConfigErrors()
	{
		return model.hasConfigErrors();
	}

	@Override
	public String toString() {
		return "RepoInstance-" + model;
	}
}
