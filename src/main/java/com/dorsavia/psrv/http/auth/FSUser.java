/*
 * A user backed by its own XML file. copy gives an independent config, save writes the file and
 * notifies save listeners, and permission checks reread the file first so they reflect changes
 * saved elsewhere.
 */
package com.dorsavia.psrv.http.auth;

import com.dorsavia.fmk2.util.ExceptUtils;
import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.util.Configs;

import java.io.File;

public class FSUser extends CfgUser implements Cloneable {

    private final File file;

    public FSUser(File file, Config cfg) {
        super(cfg);
        this.file = file;
    }

    @Override
    public PsrvUser copy() {
        try {
            FSUser u = (FSUser) clone();
            // clone() is shallow, so the config is cloned separately to let the copy be edited
            // without touching the original.
            u.cfg = u.cfg.clone();
            return u;
        } catch (CloneNotSupportedException e) {
            throw ExceptUtils.rethrow(e);
        }
    }

    @Override
    public File getDir() {
        return file.getParentFile();
    }

    @Override
    public void save() {
        cfg.saveAsXml(file);
        fireOnSave();
    }

    @Override
    public boolean hasPermission(String permission) {
        reload();
        return super.hasPermission(permission);
    }

    private void reload() {
        Config oldCfg = cfg;
        cfg = Configs.parseXml(file);
        // The freshly parsed config is given the previous schema.
        cfg.setSchema(oldCfg.getSchema());
    }

    @Override
    public String toString() {
        return getLogin();
    }
}
