/*
 * Lists, checks and deletes modules in a directory tree whose root holds one directory per module
 * name. Each module directory has a module-info.xml and one subdirectory per revision containing
 * module.xml. The only state is the root path and the module cache handed to FSModuleInfo.create.
 * The static validators filter directory names while scanning.
 */
package com.dorsavia.psrv.repo.fs;

import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.io.Files;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.psrv.api.Dependency;
import com.dorsavia.psrv.api.impl.S0;
import com.dorsavia.psrv.api.util.RevisionComparator;
import com.dorsavia.psrv.repo.ModuleCache;
import com.dorsavia.psrv.repo.ModuleInfo;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class FSModuleRepository {
    private static final Log log = Logging.get(FSModuleRepository.class);
    private final Path modules;
    /**
     * Not final: setModuleCache may swap it, and each getAvailableModules call passes the current
     * one to FSModuleInfo.create.
     */
    private ModuleCache cache;

    public FSModuleRepository(ModuleCache cache, Path modules) {
        this.cache = cache;
        this.modules = modules;
    }

    public Collection<ModuleInfo> getAvailableModules() {
        ArrayList<ModuleInfo> res = new ArrayList<>();
        File modules = this.modules.toFile();
        if (modules.exists()) {
            // Only directories whose name passes isDirValid and that contain module-info.xml are
            // reported.
            for (File mod : modules.listFiles()) {
                if (!mod.isDirectory()||!isDirValid(mod.getName())) continue;
                File info = new File(mod, "module-info.xml");
                if (info.exists()) {
                    res.add(FSModuleInfo.create(cache, mod, null, mod.getName()));
                }
            }
        }

        return res;
    }

    public Collection<String> getVersions(String module) {
        ArrayList<String> res = new ArrayList<>();
        File mod = this.modules.resolve(module).toFile();
        if (mod.exists()) {
            // Revisions come back in directory-listing order, unsorted, and only names passing
            // isVersionValid are kept; getModuleRevisions below sorts but does not filter.
            for (File grp : mod.listFiles()) {
                if (grp.isDirectory() && isVersionValid(grp.getName())) {
                    res.add(grp.getName());
                }
            }
        }
        return res;
    }

    public File getModuleInfoFile(String name) {
        return modules.resolve(name).toFile();
    }

    public void deleteModule(ModuleInfo mod) {
        try {
            Files.deleteRecursively(modules.resolve(mod.getName()).toFile());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }


    public boolean hasModule(String org,String name, String rev) { // TODO: org
        return modules.resolve(name).resolve(rev).resolve("module.xml").toFile().exists();
    }

    public boolean hasModuleInfo(String name) {
        return modules.resolve(name).resolve("module-info.xml").toFile().exists();
    }

    public FSVersionedModule deleteModule(String org,String name, String rev) { // TODO: org
        File dir = modules.resolve(name).resolve(rev).toFile();
        // The handle is built before deletion so it can be returned. A failed recursive delete is
        // only logged and the handle is still returned, while a missing directory yields null.
        FSVersionedModule vmod = new FSVersionedModule(dir);
        if (dir.exists()) {
            try {
                Files.deleteRecursively(dir);
            } catch (IOException e) {
                log.error(e);
            }
            return vmod;
        }
        return null;
    }

    public List<String> getModuleRevisions(String name) { // TODO: org
        // getModuleInfoFile resolves to the module's directory, whose subdirectories are the
        // revisions.
        File dir = getModuleInfoFile(name);
        if (dir.exists()) {
            try (Stream<Path> stream = java.nio.file.Files.list(dir.toPath())) {
                // Every subdirectory counts and is sorted with RevisionComparator; an I/O error is
                // logged and an empty list returned.
                return stream.map(Path::toFile).filter(File::isDirectory).map(File::getName).sorted(RevisionComparator.INSTANCE).collect(Collectors.toList());
            } catch (IOException e) {
                log.error(e, e);
            }
        }
        return Collections.emptyList();
    }


    public File getDir() {
        return modules.toFile();
    }
    public static boolean isGroupValid(String name) {
        return name.toLowerCase().matches("[a-z][\\w\\-.]+");
    }
    public static boolean isNameValid(String name) {
        return name.toLowerCase().matches("[a-z].*\\.xml");
    }
    public static boolean isDirValid(String name) {
        // Names are lowercased before matching and need a letter followed by at least one word
        // character, hyphen or space, so "my module" passes while "a" or "1mod" fails.
        return name.toLowerCase().matches("[a-z][\\w\\- ]+");
    }

    public static boolean isVersionValid(String ver) {
        // Needs a leading digit and at least one more non-blank character: "1.0" passes, while "1"
        // and "v1" fail.
        return ver.matches("\\d\\S+");
    }

    public File getVersionedModuleDir(String name, String rev) {
        return modules.resolve(name).resolve(rev).toFile();
    }

    public File getModuleFile(String versionedModule) {
        // The versioned-module string is split by Dependency.splitIvyDep, and only its name and
        // rev parts pick the path <name>/<rev>/module.xml.
        Config c = Dependency.splitIvyDep(versionedModule);
        return modules.resolve(S0.Dependency.NAME.get(c)).resolve(S0.Dependency.REV.get(c)).resolve("module.xml").toFile();
    }

    public void setModuleCache(ModuleCache moduleCache) {
        this.cache = moduleCache;
    }
}
