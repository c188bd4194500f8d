/*
 * Cache of versioned modules, looked up by org, name and revision, by Dependency, or by a combined
 * id string.
 */
package com.dorsavia.psrv.repo;

import com.dorsavia.psrv.api.Dependency;

import java.io.File;
import java.util.Collection;
import java.util.List;

public interface ModuleCache {
    /**
     * Strict by default; the non-strict overloads leave the missing-module behaviour to the
     * implementation.
     */
    default VersionedModule getModule(String org, String name, String rev) {return getModule(true, org, name, rev);}

    void deleteModule(String org, String name, String rev);

    VersionedModule getModule(boolean strict, String org, String name, String rev);
    default VersionedModule getModule(Dependency dep) {return getModule(dep,true);}
    VersionedModule getModule(Dependency dep, boolean strict);
    VersionedModule getAvailableModule(Dependency dependency);
    default VersionedModule getModule(String dep) {return getModule(dep, true);}
    /**
     * Splits on ':', ',', ';' or a space and needs exactly three tokens, e.g. "org.x:core:1.2"
     * gives org "org.x", name "core", rev "1.2". "a:b:" drops its trailing empty token and is
     * rejected, while "a::b" passes with an empty name.
     */
    default VersionedModule getModule(String dep, boolean strict) {
        String[] tok = dep.split("[:,; ]");
        if (tok.length != 3) throw new IllegalArgumentException("Invalid module ID: " + dep);
        return getModule(strict, tok[0], tok[1], tok[2]);
    }

    Collection<String> getVersions(String org);
    List<String> getModuleRevisions(String moduleId);
    File getModuleDir();
    boolean hasModule(String org, String name, String rev);
    /**
     * Unpacks the dependency into org, name and revision.
     */
    default boolean hasModule(Dependency dependency) {return hasModule(dependency.getOrg(), dependency.getName(), dependency.getRevision());}
    VersionedModule getModuleLatest(String org, String name);
    File getModulesPath(String org, String name, String revision);
    File getModuleFile(String moduleId);
}
