/*
 * Config-backed org info that also carries a directory, taken as the parent of the given settings
 * file.
 */
package com.dorsavia.changes.impl;

import com.dorsavia.fmk2.util.cfg.Config;

import java.io.File;

public class FSOrgInfo extends CfgOrgInfo {
    private final File dir;

    public FSOrgInfo(File file, Config config) {
        super(config);
        dir = file.getParentFile();
    }

    @Override public File getDir() { return dir; }
}
