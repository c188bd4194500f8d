/*
 * Holds a JVM setting read from a config; its directory is the parent of the file the setting was
 * loaded from.
 */
package com.dorsavia.psrv.repo.fs;

import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.psrv.repo.impl.CfgJVMSetting;

import java.io.File;

public class FSJVMSetting extends CfgJVMSetting {
    private final File dir;

    public FSJVMSetting(File file, Config cfg) {
        super(cfg);
        this.dir = file.getParentFile();
    }

    @Override
    public File getDir() {
        return dir;
    }

}
