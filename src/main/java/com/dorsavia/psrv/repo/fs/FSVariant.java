/*
 * Represents a repository Variant in the filesystem package, built from the given config through
 * CfgVariant.
 */
package com.dorsavia.psrv.repo.fs;

import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.psrv.repo.Variant;
import com.dorsavia.psrv.repo.impl.CfgVariant;

import java.io.File;

public class FSVariant extends CfgVariant implements Variant {

    public FSVariant(File parentFile, Config cfg) {
        super(cfg);
    }
}
