/*
 * Represents a module instance stored as a directory: instance.xml holds the instance settings,
 * config.xml and adapterConfig.xml hold its own and its adapter configuration, and
 * plugins/<name>/config.xml holds per-plugin configuration. Reads of config.xml and
 * adapterConfig.xml go through two ConfigFileLoader objects, and every write path resets the
 * matching loader before touching the file so the next get reloads. The url is fixed at
 * construction from the kind of parent. Callbacks registered with onSave run after each save.
 */
package com.dorsavia.psrv.repo.fs;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.dorsavia.fmk2.util.ExceptUtils;
import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.Schema;
import com.dorsavia.fmk2.util.cfg.util.Configs;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.psrv.repo.Environment;
import com.dorsavia.psrv.repo.FileManager;
import com.dorsavia.psrv.repo.HasProcesses;
import com.dorsavia.psrv.repo.PackageClone;
import com.dorsavia.psrv.repo.VersionedPackage;
import com.dorsavia.psrv.repo.impl.CfgModuleInstance;
import com.dorsavia.psrv.repo.impl.CfgProcess;
import com.dorsavia.psrv.util.ConfigFileLoader;
import com.dorsavia.psrv.util.FileUtil;
import com.dorsavia.util.Empty;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.function.Consumer;
import java.util.stream.Stream;

/**
 * filesystem based instance
 *
 */
public class FSModuleInstance extends CfgModuleInstance implements Cloneable {
    private static final Log log = Logging.get(FSModuleInstance.class);
    private final HasProcesses parent;
    protected final File dir;
    private final String url;
    private final File configFile;
    protected final ConfigFileLoader configFileLoader;
    private final ConfigFileLoader adapterConfigFileLoader;
    private final File adapterConfigFile;
    /**
     * Location text recorded by loadConfig when a plugin config fails to parse; once non-null it
     * makes hasConfigErrors true, and nothing in this class sets it back to null.
     */
    private String configErrorIn;

    FSModuleInstance(HasProcesses parent, File dir, Config cfg) {
        super(dir.getName(), cfg);
        this.parent = parent;
        this.dir = dir;
        this.configFile = new File(dir, "config.xml");
        // The schema supplier is getSchema, which returns null here; the adapter loader below is
        // given a supplier of null directly.
        this.configFileLoader = new ConfigFileLoader(configFile, cfg::getCodec, this::getSchema);
        this.adapterConfigFile = new File(dir, "adapterConfig.xml");
        this.adapterConfigFileLoader = new ConfigFileLoader(adapterConfigFile, cfg::getCodec, ()->null);
        // Computed after the super constructor has run, because computeUrl calls getId.
        this.url = computeUrl(parent);
    }

    @Override
    protected FSModuleInstance clone() {
        try {
            // super.clone is a shallow copy, so the clone shares dir, both loaders and the onSave
            // list with this object; only cfg is swapped for the result of cfg.clone().
            FSModuleInstance clone=(FSModuleInstance)super.clone();
            clone.cfg=clone.cfg.clone();
            return clone;
        } catch (CloneNotSupportedException e) {
            throw ExceptUtils.rethrow(e);
        }
    }

    @Override
    public String getUrl() {
        return url;
    }

    /**
     * Picks the url prefix from the parent's runtime type, and the checks run in order, so a
     * parent implementing several of these interfaces takes the first match. Example: an
     * Environment parent and id web-1 give /api/env/instance/web-1; a null parent gives a null
     * url.
     */
    private String computeUrl(HasProcesses parent) {
        if (parent==null) {
            return null;
        }
        if (parent instanceof Environment) {
            return "/api/env/instance/"+getId();
        } else if (parent instanceof PackageClone) {
            return ((PackageClone)parent).getUrl()+"/instance/"+getId();
        } else if (parent instanceof VersionedPackage) {
            return CfgProcess.VERSIONED_PACKAGE((VersionedPackage) parent)+"/instance/"+getId();
        } else {
            throw new RuntimeException("TODO: " + parent);
        }
    }

    @Override
    @JsonIgnore
    public Schema getSchema() {
        return null;
    }

    @Override
    @JsonIgnore
    public Config getAdapterConfig() {
        return adapterConfigFileLoader.get();
    }

    /**
     * Parses a plugin config file. On any exception it logs, records location in configErrorIn and
     * returns an empty Config flagged with the error "XML parsing error" instead of throwing. When
     * the parent is an Environment, the parsed config gets that environment's property codec.
     */
    private Config loadConfig(File file, String location) {
        try {
            Config cfg = Configs.parseXml(file,false,true);
            if (parent instanceof Environment) {
                cfg.setCodec(((Environment) parent).getPropertyCodec());
            }
            return cfg;
        } catch (Exception e) {
            log.error("Invalid XML in config of instance %s",this);
            configErrorIn = location;
            Config config = Configs.create();
            config.setErrors("XML parsing error");
            return config;
        }
    }

    @Override
    public Config getConfig() {
        return configFileLoader.get();
    }
    
    @Override
    public String getConfigXml() {
        // Returns the raw file text, or null when config.xml is absent; unlike getConfig this does
        // not go through the loader.
        if (configFile.exists()) {
            return fileToString(configFile);
        }
        return null;
    }

    @Override
    public String getAdapterConfigXml() {
        if (adapterConfigFile.exists()) {
            return fileToString(adapterConfigFile);
        }
        return null;
    }

    /**
     * Reads the whole file and decodes it as UTF-8; I/O failures surface as an unchecked
     * RuntimeException.
     */
    private static String fileToString(File file) {
        try {
            byte[] bytes = Files.readAllBytes(file.toPath());
            return new String(bytes,0, bytes.length, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void updateConfigXml(String xml) {
        // The loader is reset first so a later getConfig rereads the file. The parse result is
        // discarded, and because parsing runs before the store, a string that makes parseXmlString
        // throw is never written.
        configFileLoader.reset();
        Configs.parseXmlString(xml);
        FileUtil.store(configFile, xml);
    }

    @Override
    public void updateAdapterConfigXml(String xml) {
        adapterConfigFileLoader.reset();
        Configs.parseXmlString(xml);
        FileUtil.store(adapterConfigFile, xml);
    }

    @Override
    public String getWorkDir() {
        return dir.getAbsolutePath();
    }

    @Override
    public boolean hasLocalAdapterConfig() {
        return adapterConfigFile.exists();
    }

    @Override
    public boolean hasLocalConfig() {
        return configFile.exists();
    }

    @Override
    public boolean hasConfigErrors() {
        // True when a plugin config failed to parse earlier or when either loader reports an
        // error.
        return configErrorIn!=null||configFileLoader.hasError()||adapterConfigFileLoader.hasError();
    }

    @Override
    public void updateConfig(Config newConfig) {
        configFileLoader.reset();
        if (newConfig!=null) {
            newConfig.forcePropertyTags(true);
            newConfig.saveAsXml(configFile);
        } else {
            // A null config deletes config.xml, so hasLocalConfig turns false.
            FileUtil.delete(configFile);
        }

    }

    @Override
    public void updateAdapterConfig(Config newConfig) {
        adapterConfigFileLoader.reset();
        if (newConfig!=null) {
            // Unlike updateConfig, the root element is renamed to adapterConfig before saving.
            newConfig.setName("adapterConfig");
            newConfig.forcePropertyTags(true);
            newConfig.saveAsXml(adapterConfigFile);
        } else {
            FileUtil.delete(adapterConfigFile);
        }
    }

    @Override
    public void save() {
        // The root is named instance and written to instance.xml, then each onSave callback runs
        // in registration order and receives this instance.
        cfg.setName("instance");
        cfg.saveAsXml(new File(dir, "instance.xml"));
        onSave.forEach(t->t.accept(this));
    }

    private final ArrayList<Consumer<FSModuleInstance>> onSave = new ArrayList<>();
    /**
     * Registers a callback for save and returns this so registrations can be chained.
     */
    FSModuleInstance onSave(Consumer<FSModuleInstance> run) {
        onSave.add(run);
        return this;
    }

    @Override
    public FileManager getFileManager() {
        // A new FileAccessor rooted at the instance directory is created on every call.
        return new FileAccessor(dir.toPath());
    }

    @Override
    public void setPluginConfig(String pluginId, Config cfg) {
        File file = getPluginConfigFile(pluginId);
        // The enclosing directory is created even when cfg is null and the file is then deleted.
        com.dorsavia.io.Files.createEnclosingDir(file);
        if (cfg!=null) {
            cfg.forcePropertyTags(true);
            cfg.saveAsXml(file);
        } else {
            FileUtil.delete(file);
        }
    }

    @Override
    public void setPluginConfigXml(String pluginName, String xml) {
        Configs.parseXmlString(xml);
        FileUtil.store(getPluginConfigFile(pluginName), xml);
    }

    @Override
    public String getPluginConfigXml(String pluginName) {
        File file = getPluginConfigFile(pluginName);
        if (file.exists()) {
            return fileToString(file);
        }
        return null;
    }

    @Override
    public Config getPluginConfig(String pluginName, boolean fillDefaults) {
        File file = getPluginConfigFile(pluginName);
        if (file.exists()) {
            // Reads straight from disk on each call; the location text names the plugin, so
            // configErrorIn shows which file failed.
            return loadConfig(file,"configuration of "+pluginName);
        }
        return null;
    }

    @Override
    public String[] getPluginConfigNames() {
        File[] files = dir.toPath().resolve("plugins").toFile().listFiles();
        // listFiles returns null when plugins does not exist or cannot be listed, which yields an
        // empty array. Only subdirectories containing config.xml count, and their directory names
        // are returned as stored, so a plugin id with ':' comes back with '__'.
        if (files==null) return Empty.STRING_ARRAY;
        return Stream.of(files).filter(File::isDirectory).filter(dir->new File(dir,"config.xml").exists()).map(File::getName).toArray(String[]::new);
    }

    private File getPluginConfigFile(String pluginName) {
        Path plugins = dir.toPath().resolve("plugins").normalize();
        // ':' is mapped to '__' for the directory name, e.g. plugin org:db becomes
        // plugins/org__db/config.xml. After normalizing, the directory must lie strictly below
        // plugins: a name like ../x resolves outside plugins, and an empty name or "." resolves
        // onto plugins itself, so both are rejected.
        Path pluginDir = plugins.resolve(pluginName.replace(":","__")).normalize();
        if (!pluginDir.startsWith(plugins) || pluginDir.equals(plugins)) {
            throw new IllegalArgumentException("Invalid plugin name: " + pluginName);
        }
        return pluginDir.resolve("config.xml").toFile();
    }

    @Override
    public File getDir() {
        return dir;
    }

    @Override
    public String toString() {
        return String.format("FSModuleInstance(id=%s module=%s key=%s) %s",  getId(),getModuleDependency(), getKey(),dir);
    }
}
