/*
 * Serves module endpoints over the repository's module list and the server's module cache. They
 * list organisations, modules, schemas and revisions, and they rescan, register, recategorise and
 * delete modules. Module IDs in paths are split on colon, comma, semicolon or space, and most
 * lookups use only the module name. Writes wrap repository changes in commitDir on the affected
 * file or directory. Rescans, registration and category changes require CONFIG_PSRV, and deletions
 * require REPOSITORY.
 */
package com.dorsavia.psrv.http.repo;

import com.dorsavia.fmk2.util.cfg.Schema;
import com.dorsavia.psrv.ProcessServer;
import com.dorsavia.psrv.api.Dependency;
import com.dorsavia.psrv.http.AbstractHandler;
import com.dorsavia.psrv.repo.ModuleInfo;
import com.dorsavia.psrv.repo.VersionedModule;
import com.dorsavia.psrv.util.Json;
import com.dorsavia.psrv.util.Maps;

import flak.Request;
import flak.annotations.Delete;
import flak.annotations.Post;
import flak.annotations.Route;
import flak.jackson.JSON;
import flak.login.WithPermission;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class RepoModuleHandler extends AbstractHandler {
    public RepoModuleHandler(ProcessServer srv) {
        super(srv);
    }

    @Route("/api/repository/modules/organisation")
    @JSON
    public List<Object> getOrgs() {
        // The HashSet removes organisations shared by several modules before sorting, and each
        // result is wrapped as a map with a single "name" key.
        HashSet<String> set = new HashSet<>();

        for (ModuleInfo mod : repo.getAvailableModules()) {
            set.addAll(mod.getOrgs());
        }

        ArrayList<String> list = new ArrayList<>(set);
        Collections.sort(list);

        ArrayList<Object> res = new ArrayList<>();
        for (String org : list) {
            res.add(Maps.mapify("name", org));
        }
        return res;
    }


    @Route("/api/repository/module/organisation/:org/module")
    @JSON
    public List<ModuleInfo> getModules(String org) {
        List<ModuleInfo> set = new ArrayList<>();

        for (ModuleInfo mod : repo.getAvailableModules()) {
            // A module can list several organisations and is included when any one of them equals
            // org.
            if (mod.getOrgs().contains(org)) {
                set.add(mod);
            }
        }

        return set;
    }


    @Route("/api/repository/module/schema/:org/:name/:rev")
    @JSON
    public Schema getVersionedModuleSchema(String org, String name, String rev) {
        // The schema is read from the module cache for the exact org, name and revision.
        return srv.getModuleCache().getModule(org, name, rev).getSchema();
    }

    @Route("/api/repository/module/organisation/:org/:module/revision")
    @JSON
    public List<Object> getRevisions(String org, String module) {
        ArrayList<Object> res = new ArrayList<>();
        // getVersions is given only the module name; org is not passed to it and is only copied
        // into each returned entry.
        for (String rev : srv.getModuleCache().getVersions(module)) {
            res.add(Maps.mapify("org", org, "name", module, "rev", rev));
        }
        return res;
    }


    @Route("/api/repository/module/rescan")
    @Post
    @JSON
    @WithPermission("CONFIG_PSRV")
    public Collection<ModuleInfo> scanModules() throws Exception {
        // The rescan finishes before the module list is read, so the response reflects the new
        // scan.
        srv.modResolver.scanKnownModules();
        return repo.getAvailableModules();
    }


    @Post
    @JSON
    @Route("/api/repository/module/rescan/:org/:name")
    @WithPermission("CONFIG_PSRV")
    public ModuleInfo scanModule(String org, String name) {
        srv.modResolver.scanModule(org, name);
        // The result is looked up by name only, without the organisation.
        return repo.getModuleInfo(name);
    }

    @Route("/api/repository/module")
    @JSON
    public Collection<ModuleInfo> getKnownModules() {
        return repo.getAvailableModules();
    }


    @Route("/api/repository/module/:dep/category")
    @Post
    @JSON
    @WithPermission("CONFIG_PSRV")
    public ModuleInfo updateCategory(String dep, Request req) throws Exception {
        ModuleInfo mod = getModuleInfo(dep);
        // A body without a "category" key passes null to updateCategory.
        Map<String, String> map = Json.readMap(req);
        String cat = map.get("category");
        // The category changes in memory first, save runs inside the commit on the module's file,
        // and listeners are notified only after the commit call returns.
        mod.updateCategory(cat);
        repo.gt().commitDir(mod.getFile(), () -> {
            mod.save();
        }, "Updating category of %s to %s", dep, cat);
        repo.fireUpdate(ModuleInfo.class, mod);
        return mod;
    }

    // dep is "org:name" (or separated by ',', ';' or space); only the name is used for lookup
    private ModuleInfo getModuleInfo(String dep) {
        String[] tok = dep.split("[:,; ]");
        // For example, "org:mod" passes, while "org:mod:1.0" has three tokens and is rejected.
        if (tok.length != 2) {
            throw new IllegalArgumentException("Invalid module ID: " + dep);
        }
        return repo.getModuleInfo(tok[1]);
    }


    @Route("/api/repository/module")
    @Post
    @JSON
    @WithPermission("CONFIG_PSRV")
    public ArrayList<ModuleInfo> addModule(Request req) throws Exception {
        Map<String, String> map = Json.readMap(req);

        ArrayList<ModuleInfo> res = new ArrayList<>();
        String org = map.get("org");
        String names = map.get("name");
        repo.gt().commitDir(repo.getModuleDir(), () -> {
            // Names are comma-separated, so "a,b" registers both modules in one commit on the
            // module directory.
            for (String name : names.split(",")) {
                // Cached revisions are deleted before each scan, and only modules for which
                // scanModule returns non-null are added to the response.
                if (srv.modResolver.hasCachedModule(org, name)) {
                    removeCachedModule(org, name);
                }
                VersionedModule vm = srv.modResolver.scanModule(org, name);
                if (vm != null) {
                    res.add(repo.getModuleInfo(name));
                }
            }
        }, "Registering module(s) %s : %s", org, names);
        return res;
    }

    private void removeCachedModule(String org, String module) {
        // Every cached revision listed for this module name is deleted under the given org.
        for (String rev : srv.getModuleCache().getVersions(module)) {
            srv.getModuleCache().deleteModule(org, module, rev);
        }
    }


    @Route("/api/repository/module/:dep")
    @Delete
    @JSON
    @WithPermission("REPOSITORY")
    public String removeModule(String dep) {
        ModuleInfo mod = getModuleInfo(dep);
        // The deletion and the delete event both run inside the commit on the module's own
        // directory.
        repo.gt().commitDir(mod.getDir(), () -> {
            repo.deleteModule(mod);
            repo.fireDelete(ModuleInfo.class, mod);
        }, "Remove module %s", dep);
        return "OK";
    }

    @Route("/api/repository/module/versioned/:dep")
    @Delete
    @JSON
    @WithPermission("REPOSITORY")
    public String removeVersionedModule(String dep) {
        Dependency d = Dependency.split(dep);
        repo.gt().commitDir(repo.getModuleDir(), () -> {
            repo.modules().deleteModule(d.getOrg(), d.getName(), d.getRevision());
        }, "Remove module %s", dep);
        return "OK";
    }

    @Route("/api/repository/module/versioned/:dep")
    @JSON
    public VersionedModule getVersionedModule(String dep) {
        // Exactly three tokens, org, name and revision, are required, as in "org:mod:1.0".
        String[] tok = dep.split("[:,; ]");
        if (tok.length != 3) {
            throw new IllegalArgumentException("Invalid module ID: " + dep);
        }
        return repo.modules().getModule(tok[0], tok[1], tok[2]);
    }


    @Route("/api/repository/module/versioned")
    @JSON
    public List<VersionedModule> getVersionedModules() {
        // Always returns an empty list.
        return Collections.emptyList();
    }
}
