/*
 * A host whose config lives in host.xml and whose extra properties live in host.properties, both
 * in the folder that holds the file given at construction. copy clones the config so that edits to
 * the copy don't reach the original.
 */
package com.dorsavia.psrv.repo.fs;

import com.dorsavia.fmk2.util.ExceptUtils;
import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.psrv.repo.HasPropertyValues;
import com.dorsavia.psrv.repo.impl.CfgHost;

import java.io.File;

public class FSHost extends CfgHost implements Cloneable {
    private final File dir;

    public FSHost(File file, Config config) {
        super(config);
        // dir is the parent of the given file, so a path ending in h1/host.xml gives the folder
        // h1.
        this.dir = file.getParentFile();
    }

    @Override
    public FSHost copy() {
        try {
            FSHost res = (FSHost)clone();
            // The clone shares fields by reference, so cfg is cloned separately.
            res.cfg = res.cfg.clone();
            return res;
        } catch (CloneNotSupportedException e) {
            throw ExceptUtils.rethrow(e);
        }
    }

    @Override
    public File getDir() {
        return dir;
    }

    @Override
    public void save() {
        cfg.setName("host");
        cfg.saveAsXml(new File(getDir(), "host.xml"));
    }

    @Override
    public HasPropertyValues getPropertiesMgr() {
        // A new accessor is built on each call, always pointing at host.properties beside
        // host.xml.
        return new FilePropsAccessor(new File(getDir(),"host.properties").toPath());
    }
}
