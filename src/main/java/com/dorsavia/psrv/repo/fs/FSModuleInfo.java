/*
 * Wraps the module-info.xml file inside a module's directory. It uses the directory name as the
 * module name and asks the module cache for the module's revisions. One factory creates the file
 * from org and name when it is absent, or otherwise updates its orgs through MigrateModules. The
 * other factory requires the file to already exist under the repository's module directory, and
 * save writes back to that same file.
 */
package com.dorsavia.psrv.repo.fs;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.util.Configs;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.psrv.migration.MigrateModules;
import com.dorsavia.psrv.repo.ModuleCache;
import com.dorsavia.psrv.repo.ModuleInfo;
import com.dorsavia.psrv.repo.Repository;
import com.dorsavia.psrv.repo.impl.CfgModuleInfo;
import com.dorsavia.psrv.repo.impl.S;

import java.io.File;
import java.util.List;

public class FSModuleInfo extends CfgModuleInfo implements ModuleInfo {
    private static final Log log = Logging.get(FSModuleInfo.class);
    private final File dir;
    private final ModuleCache cache;


    public static FSModuleInfo create(ModuleCache cache, File dir, String org, String name) {
        File file = file(dir);
        if (!file.exists()) {
            // When the file is absent, the given org and name are stored even if org is null; an
            // existing file is changed only when org is non-null.
            Config cfg = Configs.create(S.ModuleInfo.ORGS, org, S.ModuleInfo.NAME, name);
            cfg.saveAsXml(file);
        } else if (org != null) {
            MigrateModules.updateOrgs(org, file);
        }
        return new FSModuleInfo(cache, dir);
    }


    public static FSModuleInfo create(Repository repo, String name) {
        File dir = repo.getModuleDir().toPath().resolve(name).toFile();
        File file = file(dir);
        if (!file.exists()) {
            throw new IllegalArgumentException("No such module: " + name);
        }
        return new FSModuleInfo(repo.modules(), dir);
    }

    private FSModuleInfo(ModuleCache cache, File dir) {
        super(Configs.parseXml(file(dir)));
        this.cache = cache;
        this.dir = dir;
    }

    @Override
    public String getName() {
        return dir.getName();
    }

    private static File file(File dir) {
        return new File(dir, "module-info.xml");
    }

    @Override
    public void save() {
        cfg.saveAsXml(file(this.dir));
    }

    @Override
    public File getDir() {
        return dir;
    }

    @Override
    public File getFile() {
        return file(this.dir);
    }

    @Override
    public String getLatestRev() {
        List<String> revs = getRevisions();
        // The last listed revision counts as the latest; e.g. [1.0, 1.1, 2.0] gives 2.0, and an
        // empty list gives null.
        return revs.isEmpty() ? null : revs.get(revs.size() - 1);
    }

    @Override
    @JsonIgnore
    public List<String> getRevisions() {
        return cache.getModuleRevisions(getName());
    }


}
