/*
 * Looks up versioned modules on disk through an FSModuleRepository rooted at the given directory
 * and memoizes the results. getModule validates its arguments, then checks a cache keyed by
 * org:name:rev under that cache's own lock, loading from the module directory on a miss.
 * getAvailableModule falls back to another revision when the requested one is unresolved and
 * remembers that choice in a separate synchronized map. invalidate clears only the main cache.
 */
package com.dorsavia.psrv.repo.fs;

import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.psrv.api.Dependency;
import com.dorsavia.psrv.api.impl.CfgDependency;
import com.dorsavia.psrv.repo.ModuleCache;
import com.dorsavia.psrv.repo.VersionedModule;
import com.dorsavia.psrv.repo.impl.UnresolvedModule;
import com.dorsavia.psrv.rest.RestVersionedModule;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class FSModuleCache implements ModuleCache {
    private static final Log log = Logging.get(FSModuleCache.class);
    private final FSModuleRepository modules;
    /**
     * Maps a dependency's shorthand string to the substitute module chosen for it; invalidate does
     * not clear this map.
     */
    private final Map<String, VersionedModule> fallbackCache = Collections.synchronizedMap(new HashMap<>());
    /**
     * Plain HashMap, so every access to it goes through synchronized (cache).
     */
    private final Map<String, VersionedModule> cache = new HashMap<>();

    public FSModuleCache(File root) {
        this.modules = new FSModuleRepository(this, root.toPath());
    }

    @Override
    public File getModuleDir() {
        return modules.getDir();
    }

    @Override
    public Collection<String> getVersions(String module) {
        return modules.getVersions(module);
    }

    @Override
    public List<String> getModuleRevisions(String name) {
        return modules.getModuleRevisions(name);
    }

    @Override
    public VersionedModule getModuleLatest(String org, String name) {
        // Revisions are listed by name only, so org plays no part here; an empty list gives null,
        // and the first listed revision is fetched strictly, which throws if its directory is
        // missing.
        List<String> rev = this.modules.getModuleRevisions(name);
        if (rev.isEmpty()) {
            return null;
        } else {
            return this.getModule(true, org, name, rev.get(0));
        }
    }

    @Override
    public boolean hasModule(String org, String name, String rev) {
        return modules.hasModule(org, name, rev);
    }

    @NotNull
    @Override
    public VersionedModule getModule(boolean strict, String org, String name, String rev) {
        try {
            // A null name or rev is logged and answered with a placeholder RestVersionedModule
            // instead of an exception, keeping the @NotNull contract; a null org is allowed
            // through.
            if (name == null || rev == null) {
                throw new IllegalArgumentException(String.format("Invalid module def: %s:%s:%s", org, name, rev));
            }
        } catch (IllegalArgumentException e) {
            log.error(e, e);
            return new RestVersionedModule(null, org, name, rev);
        }
        String key = org + ":" + name + ":" + rev;
        synchronized (cache) {
            VersionedModule res = this.cache.get(key);
            if (res == null) {
                res = getVersionedModule0(strict, org, name, rev);
                // Unresolved results are not cached, so a module installed later is found on the
                // next call, while resolved ones stay cached until invalidate.
                if (!res.isUnresolved()) {
                    this.cache.put(key, res);
                }
            }
            return res;
        }
    }

    private VersionedModule getVersionedModule0(boolean strict, String org, String name, String rev) {
        File versionedModuleDir = this.modules.getVersionedModuleDir(name, rev);
        if (versionedModuleDir.isDirectory()) {
            FSVersionedModule vm = new FSVersionedModule(versionedModuleDir);
            // The directory is chosen by name and rev alone, so a stored org that differs from the
            // requested one is overwritten with the requested org and saved.
            if (org != null && !org.equals(vm.getOrg())) {
                log.warn("Found module with invalid org %s instead of %s in dir %s", vm.getOrg(), org, versionedModuleDir);
                vm.asConfig().set("org", org);
                vm.save();
            }
            return vm;
        }
        if (strict) {
            throw new IllegalArgumentException("Unknown module: " + org + ":" + name + ":" + rev);
        }
        return new UnresolvedModule(new CfgDependency(org, name, rev));
    }

    @Override
    public void deleteModule(String org, String name, String rev) {
        modules.deleteModule(org, name, rev);
    }

    @NotNull
    @Override
    public VersionedModule getModule(Dependency dep, boolean strict) {
        return getModule(strict, dep.getOrg(), dep.getName(), dep.getRevision());
    }

    @Override
    public VersionedModule getAvailableModule(Dependency mod) {
        VersionedModule module = getModule(mod, false);
        if (module.isUnresolved()) {
            VersionedModule cachedFallback = fallbackCache.get(mod.toShortHandString());
            VersionedModule other = getModuleLatest(mod.getOrg(), mod.getName());
            // With no latest module, a remembered fallback is returned; a remembered fallback
            // equal to the latest returns the latest without logging; otherwise a warning is
            // logged, null is returned when nothing exists, and the latest is remembered and
            // returned.
            if (other == null && cachedFallback != null) {
                return cachedFallback;
            } else if (cachedFallback != null && cachedFallback.equals(other)) {
                return other;
            } else {
                log.warn("Module not found: %s. Trying another version", mod);
                if (other == null) {
                    log.warn("No module found for %s", mod);
                    return null;
                } else {
                    log.warn("Found %s", other);
                }
                fallbackCache.put(mod.toShortHandString(), other);
                return other;
            }
        } else {
            return module;
        }
    }

    @Override
    public File getModulesPath(String org, String name, String rev) {
        return modules.getVersionedModuleDir(name, rev);
    }

    @Override
    public File getModuleFile(String versionedModule) {
        return modules.getModuleFile(versionedModule);
    }

    public void invalidate() {
        synchronized (cache) {
            cache.clear();
        }
    }
}
