/*
 * Calendar built from a config and a directory, whose id is the directory's name rather than a
 * config field.
 */
package com.dorsavia.psrv.repo.fs;

import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.psrv.repo.impl.CfgCalendar;

import java.io.File;

public class FSCalendar extends CfgCalendar {
    private final File dir;

    public FSCalendar( File dir, Config cfg ) {
        super( cfg );
        this.dir = dir;
    }

    @Override
    public File getDir() {
        return dir;
    }

    @Override
    public String getId() {
        return getDir().getName();
    }
}
