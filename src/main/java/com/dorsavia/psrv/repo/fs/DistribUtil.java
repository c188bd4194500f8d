/*
 * Stores, reads, copies and deletes computed-dependency XML under a "deps" directory. Module deps
 * live at deps/module/org/name/revision/computedDeps.xml and process deps at
 * deps/process/key/computedDeps.xml. Writers serialize a hash plus one "dep" node per dependency.
 * Readers return null when the file is absent and otherwise wrap the parsed XML in
 * CfgComputedDeps. The same toFile helpers serve both reading and writing, so both directions
 * agree on paths.
 */
package com.dorsavia.psrv.repo.fs;

import com.dorsavia.fmk2.util.ExceptUtils;
import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.util.Configs;
import com.dorsavia.io.Files;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.psrv.api.Dependency;
import com.dorsavia.psrv.depman.LockUtil;
import com.dorsavia.psrv.repo.ComputedDeps;
import com.dorsavia.psrv.repo.Distribution;
import com.dorsavia.psrv.repo.EnvInstance;
import com.dorsavia.psrv.repo.ModuleInstance;
import com.dorsavia.psrv.repo.ProcessType;
import com.dorsavia.psrv.repo.VersionedModule;
import com.dorsavia.psrv.repo.VersionedPackage;
import com.dorsavia.psrv.repo.impl.CfgComputedDeps;
import com.dorsavia.psrv.util.FileUtil;
import com.dorsavia.xml.XMLWriter;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;

import org.jetbrains.annotations.NotNull;

public class DistribUtil {

    private static final Log log = Logging.get(DistribUtil.class);

    /**
     * dst/deps is replaced wholesale only when src/deps exists; otherwise dst is left untouched.
     */
    public static void copyComputedDeps(File src, File dst) {
        try {
            File depsSrc = new File(src, "deps");
            if (depsSrc.exists()) {
                File depsDst = new File(dst, "deps");
                Files.deleteRecursively(depsDst);
                Files.copyTree(depsSrc, depsDst, null);
            }
        }
        catch (IOException e){
            throw new RuntimeException(e);
        }
    }

    public static void setComputedDeps(File dir, VersionedModule module, Collection<Dependency> deps, String hash) {
        setComputedDeps(toFile(dir, module.asDependency()), deps, hash);
    }

    public static void setComputedDeps(File dir, com.dorsavia.psrv.repo.Process ps, Collection<Dependency> deps, String hash) {
        setComputedDeps(toFile(dir, ps), deps, hash);
    }

    private static void setComputedDeps(File file, Collection<Dependency> deps, String hash){
        // The parent directory is created even when deps is null and the file is about to be
        // deleted.
        Files.createEnclosingDir(file);
        // null deletes the file, while an empty collection still writes a file holding only the
        // hash.
        if (deps != null) {
            Config cfg = Configs.create("hash", hash);
            for (Dependency dep : deps) cfg.addNode("dep", dep.asConfig());
            try {
                XMLWriter w = XMLWriter.get("UTF-8");
                // The header is omitted, so the stored file starts directly with the <deps>
                // element.
                w.setPrintHeader(false);
                cfg.dumpInto(w, "deps");
                String xml = w.toString("UTF-8");
                Files.store(file, xml.getBytes(StandardCharsets.UTF_8));
            }catch (IOException e){
                throw new RuntimeException(e);
            }
        } else {
            FileUtil.delete(file);
        }
    }

    public static ComputedDeps getComputedDeps(Distribution dis, File dir, ModuleInstance mi) {
        // Locks the module instance's versions against the distribution, then reads the result
        // through the matching overload.
        return getComputedDeps(dir, LockUtil.lockVersions(dis, mi));
    }

    public static ComputedDeps getComputedDeps(File dir, VersionedModule module) {
        return getComputedDeps(dir, module.asDependency());
    }

    public static ComputedDeps getComputedDeps(File dir, Dependency module) {
        File file = toFile(dir, module);
        // The legacy layout has no revision level: module o/m at 1.2 is tried at
        // deps/module/o/m/1.2/computedDeps.xml, then at deps/module/o/m/computedDeps.xml.
        if (!file.exists()) { //check if there's a legacy version
            file = toFileLegacy(dir, module);
        }
        if(!file.exists()){ return null;}
        return new CfgComputedDeps(Configs.parseXml(file));
    }

    public static ComputedDeps getComputedDeps(File dir, com.dorsavia.psrv.repo.Process ps) {
        // Super processes never have computed deps, so disk is not consulted. Processes have no
        // legacy path.
        if (ps.getType() == ProcessType.SUPER_PROCESS) return null;
        File file = toFile(dir, ps);
        if(!file.exists()){return null;}
        return new CfgComputedDeps(Configs.parseXml(file));
    }

    private static File toFile(File dir, Dependency module) {
        return dir.toPath().resolve("deps").resolve("module")
                .resolve(module.getOrg()).resolve(module.getName()).resolve(module.getRevision())
                .resolve("computedDeps.xml").toFile();
    }

    private static File toFileLegacy(File dir, Dependency module) {
        return dir.toPath().resolve("deps").resolve("module")
                .resolve(module.getOrg()).resolve(module.getName())
                .resolve("computedDeps.xml").toFile();
    }

    private static File toFile(File dir, com.dorsavia.psrv.repo.Process ps) {
        return dir.toPath().resolve("deps").resolve("process")
                .resolve(ps.getKey()).resolve("computedDeps.xml").toFile();
    }

    /**
     * Removes both module and process deps in one step. IOException is rethrown unchecked.
     */
    public static void deleteComputedDeps(File dir) {
        try {
            Files.deleteRecursively(dir.toPath().resolve("deps").toFile());
        }catch (IOException e){
            ExceptUtils.throwAsUnchecked(e);
        }
    }

    @NotNull
    public static Collection<EnvInstance> filterModuleInstances(Collection<EnvInstance> moduleInstances, Distribution dist) {
        //ignore instances of modules that were not included in the package
        ArrayList<EnvInstance> filtered = new ArrayList<>(moduleInstances.size());
        for (EnvInstance mi : moduleInstances) {
            VersionedPackage pkg = dist.getPackage(mi.getPackageId());
            // An instance is kept only if its package lists an instance model with the same key.
            // Input order is preserved.
            if (pkg.streamInstanceModels().noneMatch(i -> mi.getKey().equals(i.getKey()))) {
                log.info("Ignoring instance %s unknown in package %s", mi, pkg);
                continue;
            }
            filtered.add(mi);
        }
        return filtered;
    }
}
