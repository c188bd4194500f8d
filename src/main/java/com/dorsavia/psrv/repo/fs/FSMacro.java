/*
 * Holds an environment macro as config, paired with the directory given by its creator, which
 * getDir returns.
 */
package com.dorsavia.psrv.repo.fs;

import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.psrv.repo.impl.CfgMacro;

import java.io.File;

public class FSMacro extends CfgMacro {
    private final File dir;

    public FSMacro(File dir, Config cfg) {
        super(cfg);
        this.dir = dir;
    }

    @Override
    public File getDir() {
        return dir;
    }

}
