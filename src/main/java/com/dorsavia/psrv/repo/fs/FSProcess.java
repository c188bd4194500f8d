/*
 * Keeps one process's data as files in its own directory, with one file per concern: process.xml
 * for the main config, env.properties for extra properties, deps.xml for declared dependencies,
 * computedDeps.xml for computed ones and debug.xml for log levels. Each getter reads its file when
 * called, and most fall back to an empty or null value when the file is absent. Each setter
 * overwrites or deletes its file. Log levels are the one cached value: they go through a
 * FileLoader that setLogLevels resets after writing, so the next read parses the new file.
 */
package com.dorsavia.psrv.repo.fs;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.dorsavia.fmk2.util.ExceptUtils;
import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.ConfigImpl;
import com.dorsavia.fmk2.util.cfg.util.Configs;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.psrv.api.Dependency;
import com.dorsavia.psrv.api.impl.CfgDependency;
import com.dorsavia.psrv.repo.FileManager;
import com.dorsavia.psrv.repo.LogLevels;
import com.dorsavia.psrv.repo.impl.CfgLogLevels;
import com.dorsavia.psrv.repo.impl.CfgProcess;
import com.dorsavia.psrv.repo.impl.S;
import com.dorsavia.psrv.util.FileLoader;
import com.dorsavia.psrv.util.FileUtil;
import com.dorsavia.psrv.util.LoggingUtil;
import com.dorsavia.util.ExceptionUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

public class FSProcess extends CfgProcess implements com.dorsavia.psrv.repo.Process, S.Process, Cloneable {
    private static final Log log = Logging.get(FSProcess.class);
    private static final CfgLogLevels EMPTY_LOG_LEVELS = new CfgLogLevels(Configs.create());
    private final Path processDir;
    private final FileLoader<LogLevels> logLevelsLoader;

    /**
     * The process id comes from the directory's name. The loader parses debug.xml, and its second
     * lambda supplies the shared EMPTY_LOG_LEVELS, which is built from an empty config.
     */
    public FSProcess(Object parent, File processDir, Config cfg) {
        super(parent, processDir.getName(), cfg);
        this.processDir = processDir.toPath();
        logLevelsLoader = new FileLoader<>(new File(processDir, "debug.xml"),
                f -> new CfgLogLevels(Configs.parseXml(f, false)),
                () -> EMPTY_LOG_LEVELS
        );
    }

    @Override
    public com.dorsavia.psrv.repo.Process copy() {
        try {
            FSProcess p = (FSProcess) this.clone();
            // The clone gets its own cfg object, so config edits made through the copy go to a
            // separate instance.
            p.cfg = p.cfg.clone();
            return p;
        } catch (CloneNotSupportedException e) {
            throw ExceptUtils.rethrow(e);
        }
    }

    @Override
    @JsonIgnore
    public File getDir() {
        return processDir.toFile();
    }

    @Override
    public File getFile() {
        return new File(getDir(), "process.xml");
    }

    @Override
    public void save() {
        // The config's name is set before each save, because it names the saved XML in
        // process.xml.
        cfg.setName("process");
        cfg.saveAsXml(getFile());
        fireOnSave();
    }

    @Override
    public FileManager getFileManager() {
        return new FileAccessor(processDir);
    }

    @Override
    public Config getExtraProperties() {
        File file = this.processDir.resolve("env.properties").toFile();
        if (file.exists()) {
            return Configs.loadProperties(file);
        }
        // A missing env.properties gives null rather than an empty config, so callers must check.
        return null;
    }

    @Override
    public void setExtraProperties(Config config) {
        File file = this.processDir.resolve("env.properties").toFile();
        Properties p = config.toProperties();
        try (OutputStream out = new FileOutputStream(file)) {
            // This overwrites the whole file with the given config, and a write error surfaces as
            // an unchecked RuntimeException.
            p.store(out, null);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public Collection<Dependency> getDependencies() {
        Path deps = this.processDir.resolve("deps.xml");
        File depFile = deps.toFile();
        if (depFile.exists()) {
            return Configs.parseXml(depFile).streamNodes("dependency")
                    .map(CfgDependency::new)
                    .collect(Collectors.toList());
        }
        // A missing deps.xml means no declared dependencies.
        return Collections.emptyList();
    }

    @Override
    public LogLevels getLogLevels() {
        return this.logLevelsLoader.get();
    }

    @Override
    public void setLogLevels(Map<String, String> cfg) {
        Config debug = Configs.create();
        // Each map entry becomes one "logger" node. The level is passed through
        // LoggingUtil.normalizeLevel before it is stored.
        cfg.forEach((name, level) -> debug.addNode("logger", Configs.create(
                "name", name,
                "level", LoggingUtil.normalizeLevel(level)
        )));
        try {
            Files.write(this.processDir.resolve("debug.xml"), debug.toXML("debug").getBytes());
        } catch (IOException e) {
            throw ExceptionUtils.asRuntime(e);
        }
        // The cached levels are dropped only after the write succeeds, so the next getLogLevels
        // parses the new debug.xml. If the write throws, the old cached value stays.
        this.logLevelsLoader.reset();
    }

    @Override
    public void setDeps(List<Dependency> deps) {
        // The computed deps are reset before the write, so they are already reset even if writing
        // deps.xml then fails.
        resetComputedDeps();
        try {
            Files.write(this.processDir.resolve("deps.xml"), depsToXml(deps).toXML("deps").getBytes());
        } catch (IOException e) {
            throw ExceptionUtils.asRuntime(e);
        }
    }

    public static Config depsToXml(Collection<Dependency> deps) {
        Config c = new ConfigImpl("deps");
        for (Dependency d : deps) {
            // Each dependency is validated before it is added. If validate throws, the exception
            // leaves before setDeps writes anything.
            d.validate();
            c.addNode("dependency", d.asConfig());
        }
        return c;
    }

    @Override
    public String getDepsXML() {
        Path path = this.processDir.resolve("deps.xml");
        try {
            // When deps.xml is absent, an empty deps document is returned in its place.
            if (!path.toFile().exists()) return "<deps/>";
            return new String(Files.readAllBytes(path));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public Collection<Dependency> getComputedDeps() {
        Collection<Dependency> deps = getDependencies();
        if (deps == null) {
            return Collections.emptyList();
        }
        File df = new File(getDir(), "computedDeps.xml");
        if (df.exists()) {
            return readDeps(Configs.parseXml(df));
        } else {
            // Null here means nothing has been computed, which is distinct from an empty
            // collection read from an existing file.
            return null;
        }
    }

    @Override
    public void setComputedDeps(Collection<Dependency> deps) {
        File file = new File(getDir(), "computedDeps.xml");
        if (deps == null) {
            // Passing null removes computedDeps.xml, so getComputedDeps returns null afterwards.
            FileUtil.delete(file);
        } else
            saveDeps(file, deps);
    }

    public static Collection<Dependency> saveDeps(File df, Collection<Dependency> deps) {
        Config cfg = new ConfigImpl();
        // Sorting by org, then name, then revision makes the file's content the same for any input
        // order of the same dependencies.
        Comparator<Dependency> c = Comparator.comparing(Dependency::getOrg)
                .thenComparing(Dependency::getName)
                .thenComparing(Dependency::getRevision);
        deps.stream().sorted(c).forEach(dep -> {
            cfg.addNode("dep", dep.asConfig());
        });

        try {
            com.dorsavia.io.Files.store(df, cfg.toXML("computedDeps").getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            // A failure to store is only logged, not thrown. The caller still gets its input back,
            // as if the save had worked.
            log.error(e, e);
        }
        return deps;
    }

    public static Collection<Dependency> readDeps(Config config) {
        // The results are collected into a Set, so dependencies that are equal under Dependency's
        // equality collapse into one. The "dep" node name matches the name saveDeps writes.
        return config.getNodes("dep").stream().map(CfgDependency::new)
                .collect(Collectors.toSet());
    }

    public void setId(String id) {
        this.id = id;
    }
}
