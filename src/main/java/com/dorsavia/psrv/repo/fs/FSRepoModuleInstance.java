/*
 * Adds file-backed extras to a module instance's directory: packaging info, a process schema and a
 * schema modifier, each kept in its own XML file. Each setter deletes its file when given null,
 * and setPackagingInfo also deletes it for the default info. Each getter returns null when its
 * file is missing, except packaging info, which is read through a FileLoader that supplies
 * InstancePkgInfo.DEFAULT.
 */
package com.dorsavia.psrv.repo.fs;

import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.Schema;
import com.dorsavia.fmk2.util.cfg.SchemaModifier;
import com.dorsavia.fmk2.util.cfg.Schemas;
import com.dorsavia.fmk2.util.cfg.util.Configs;
import com.dorsavia.io.Files;
import com.dorsavia.psrv.repo.HasProcesses;
import com.dorsavia.psrv.repo.InstancePkgInfo;
import com.dorsavia.psrv.util.FileLoader;
import com.dorsavia.psrv.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class FSRepoModuleInstance extends FSModuleInstance {
    private final FileLoader<InstancePkgInfo> pkgInfoFileLoader;

    public FSRepoModuleInstance(HasProcesses processes, File dir, Config cfg) {
        super(processes, dir, cfg);
        // The loader parses packagingInfo.xml with FSInstancePkgInfo's constructor, and its second
        // lambda supplies InstancePkgInfo.DEFAULT.
        this.pkgInfoFileLoader = new FileLoader<>(
                new File(dir, "packagingInfo.xml"),
                FSInstancePkgInfo::new,
                () -> InstancePkgInfo.DEFAULT
        );
    }

    @Override
    public FSRepoModuleInstance copy() {
        return (FSRepoModuleInstance) super.clone();
    }

    public void setProcessSchema(Schema schema) {
        File file = new File(dir, "processSchema.xml");
        if (schema == null) {
            file.delete();
        } else {
            schema.saveAsXml(file);
        }
    }

    public InstancePkgInfo getPackagingInfo() {
        return pkgInfoFileLoader.get();
    }

    public void setPackagingInfo(InstancePkgInfo info) {
        File file = new File(dir, "packagingInfo.xml");
        // DEFAULT is compared by identity, so only that exact instance, or null, deletes the file.
        // An equal but separate object is saved.
        if (info == null || info == InstancePkgInfo.DEFAULT) {
            FileUtil.delete(file);
        } else {
            info.asConfig().saveAsXml(file);
        }
    }

    public void setSchemaModifier(SchemaModifier mod) {
        try {
            File file = new File(dir, "schemaModifier.xml");
            if (mod != null) {
                Files.store(file, mod.toXML().getBytes(StandardCharsets.UTF_8));
            } else if (file.exists()) {
                FileUtil.delete(file);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public SchemaModifier getSchemaModifier() {
        File file = new File(dir, "schemaModifier.xml");
        if (file.exists()) {
            SchemaModifier mod = new SchemaModifier();
            // A fresh modifier is filled from the parsed file on each call, so changes to it are
            // not written back.
            mod.readConfig(Configs.parseXml(file));
            return mod;
        }
        return null;
    }

    public Schema getProcessSchema() {
        File file = new File(dir, "processSchema.xml");
        if (file.exists()) {
            return Schemas.parseXML(file);
        }
        return null;
    }
}
