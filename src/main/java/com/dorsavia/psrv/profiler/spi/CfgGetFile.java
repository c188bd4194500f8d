/*
 * Profile info that also carries a file name. It reuses the Config inherited from CfgProfileInfo
 * and stores the name under the plain key "fileName", not through a schema constant.
 */
package com.dorsavia.psrv.profiler.spi;

import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.util.Configs;
import com.dorsavia.psrv.profiler.GetFile;

public class CfgGetFile extends CfgProfileInfo implements GetFile {

    public CfgGetFile() {
        this(Configs.create());
    }

    public CfgGetFile(Config cfg) {
        super(cfg);
    }

    @Override
    public String getFileName() {
        return cfg.getString("fileName");
    }

    public void setFileName(String fileName) {
        cfg.set("fileName", fileName);
    }
}
