/*
 * Keeps an environment's info in env.xml inside the environment directory, creating that file with
 * id, creation time and model version the first time the directory is opened. Everything else is
 * read from disk on each call: settings come from settings.xml, counts from subfolder listings,
 * and distribution details from the first readable distribVersion.xml under distribs. The id is
 * always the directory name, whatever env.xml holds. update swaps in the given config and writes
 * it back at once.
 */
package com.dorsavia.psrv.repo.fs;

import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.util.Configs;
import com.dorsavia.ixs.parse.IXS;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.psrv.http.PasswordUtil;
import com.dorsavia.psrv.repo.EnvInfo;
import com.dorsavia.psrv.repo.impl.CfgEnvInfo;
import com.dorsavia.psrv.repo.impl.S;

import java.io.File;
import java.io.FileInputStream;

public class FSEnvInfo extends CfgEnvInfo {
    private static final Log log = Logging.get(FSEnvInfo.class);
    public static final String SETTINGS_FILE = "settings.xml";
    public static final String ENV_FILE = "env.xml";

    private final File dir;

    public FSEnvInfo(FS fs, File dir) {
        // initDir runs before the superclass gets its config, so constructing an instance writes
        // env.xml as a side effect when it is missing.
        super(initDir(dir));
        this.dir = dir;
    }

    private static Config initDir(File dir) {
        File file = new File(dir, ENV_FILE);
        if (file.exists())
            return Configs.parseXml(file, true);
        // first time
        Config cfg = Configs.create(S.EnvInfo.ID, dir.getName(),
                        S.EnvInfo.CREATED, System.currentTimeMillis(),
                        S.EnvInfo.MODEL_VERSION, EnvInfo.MODEL_VERSION);
        // Uses the same root name as save, so the file reads back with the same shape.
        cfg.setName("env");
        cfg.saveAsXml(file);
        return cfg;
    }

    @Override
    public String getId() {
        return dir.getName();
    }

    @Override
    public Config getSettings(boolean hidePasswords) {
        File file = new File(dir, SETTINGS_FILE);
        if (file.exists()) {
            Config config = Configs.parseXml(file, true);
            config.setSchema(S.EnvSettings._SCHEMA);
            return hidePasswords ? PasswordUtil.filterPasswords(null, config) : config;
        }
        // A missing settings.xml yields a new empty config rather than null, so callers need no
        // null check.
        return Configs.create();        // empty
    }

    @Override
    public void save() {
        File file = getFile();
        cfg.setName("env");
        cfg.saveAsXml(file);
    }

    @Override
    public int getUserCount() {
        return countFiles("users");
    }

    @Override
    public int getHostCount() {
        return countFiles("hosts");
    }

    @Override
    public int getPackageCount() {
        // Packages are counted from the "groups" folder.
        return countFiles("groups");
    }

    @Override
    public int getProcessCount() {
        return countFiles("processes");
    }

    @Override
    public int getModuleCount() {
        // Modules are counted from the "instances" folder.
        return countFiles("instances");
    }

    @Override
    public DistInfo getDistInfo() {
        File distribs = new File(dir, "distribs");
        File[] dists = distribs.listFiles();
        // listFiles returns null when distribs is missing or unreadable, which gives no dist info.
        if (dists == null)
            return null;
        // The first folder whose distribVersion.xml parses wins. A file that fails to parse is
        // logged and the loop goes on to the next folder. Folder order is whatever listFiles
        // returns.
        for(File distFile : dists) {
            File ver = new File(distFile, "distribVersion.xml");
            if (ver.exists())
                try (FileInputStream in = new FileInputStream(ver)) {
                    return IXS.parse(in, new DistInfoBuilder());
                } catch (Exception e) {
                    log.error(e);
                }
        }
        return null;
    }

    @Override
    public String getDist() {
        DistInfo info = getDistInfo();
        // Id "base" and version "2.1" give "base-2.1"; this is null when no dist info is found.
        return info == null ? null : info.getDistributionId() + "-" + info.getVersion();
    }

    @Override
    public void update(Config cfg) {
        // The given config object itself becomes this object's config, not a copy of it.
        this.cfg = cfg;
        save();
    }

    @Override
    public File getFile() {
        return new File(dir, "env.xml");
    }

    /**
     * Counts only subdirectories, skipping names that start with "." or "plugins-". A missing
     * folder counts as zero. A users folder holding alice/, .git/, plugins-x/ and readme.txt
     * counts 1.
     */
    private int countFiles(String dirName) {
        File sub = new File(dir, dirName);
        File[] list = sub.listFiles();
        if (list == null)
            return 0;
        int count = 0;
        for (File s : list) {
            if (s.isDirectory())
                if (!s.getName().startsWith(".") && !s.getName().startsWith("plugins-"))
                    count++;
        }
        return count;
    }
}
