/*
 * Binds a package-info config to one XML file: the constructor parses that file, and save writes
 * the current config back to the same file.
 */
package com.dorsavia.psrv.repo.fs;

import com.dorsavia.fmk2.util.cfg.util.Configs;
import com.dorsavia.psrv.repo.impl.CfgInstancePkgInfo;

import java.io.File;

public class FSInstancePkgInfo extends CfgInstancePkgInfo {
    private File file;

    public FSInstancePkgInfo(File file) {
        super(Configs.parseXml(file, true));
        this.file = file;
    }

    @Override
    public void save() {
        cfg.saveAsXml(file);
    }
}
