/*
 * Keeps a process group in the directory that holds its group file, and takes the group id from
 * that directory's name. Install properties live in installProps.xml next to it, and save writes
 * group.xml. Process lookups go to the owning FSEnvironment. Group membership is decided by
 * comparing each process's group id with this group's id.
 */
package com.dorsavia.psrv.repo.fs;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.dorsavia.fmk2.util.ExceptUtils;
import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.util.Configs;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.psrv.repo.Environment;
import com.dorsavia.psrv.repo.ProcessGroup;
import com.dorsavia.psrv.repo.impl.CfgProcessGroup;

import java.io.File;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;

public class FSProcessGroup extends CfgProcessGroup implements Cloneable {
    private static final Log log = Logging.get(FSProcessGroup.class);
    private final Path dir;
    private final FSEnvironment env;

    public FSProcessGroup(FSEnvironment env, File file, Config cfg) {
        // The given file's parent directory is both the group id and the directory where later
        // files are written.
        super(file.getParentFile().getName(), cfg);
        this.env = env;
        this.dir = file.getParentFile().toPath();
    }

    @Override
    public ProcessGroup copy() {
        try {
            FSProcessGroup g = (FSProcessGroup) this.clone();
            // The copy gets a separate config object, so edits to it go to a distinct instance.
            g.cfg = g.cfg.clone();
            return g;
        } catch (CloneNotSupportedException e) {
            throw ExceptUtils.rethrow(e);
        }
    }
    @Override
    @JsonIgnore
    public File getDir() {
        return dir.toFile();
    }

    @Override
    public void setInstallProps(Config installProps) {
        File file = this.dir.resolve("installProps.xml").toFile();
        if (installProps == null || installProps.isEmpty()) {
            // A null or empty config deletes the file instead of writing an empty one.
            file.delete();
        } else {
            installProps.saveAsXml(file);
        }
    }

    @Override
    @NotNull
    public Config getInstallProps() {
        File file = this.dir.resolve("installProps.xml").toFile();
        if (file.exists()) {
            return Configs.parseXml(file);
        }
        // This never returns null. A missing file yields a fresh empty config.
        return Configs.create();
    }

    @Override
    public void save() {
        cfg.setName("ProcessGroup");
        // The root is named "ProcessGroup", and the file is always group.xml in the directory,
        // whatever file the constructor was given.
        cfg.saveAsXml(this.dir.resolve("group.xml").toFile());
        fireOnSave();
    }


    @Override
    public Environment getEnvironment() {
        return env;
    }

    @Override
    public Stream<com.dorsavia.psrv.repo.Process> streamProcesses() {
        return env.streamProcesses().filter(p -> getId().equals(p.getGroupId()));
    }

    @Override
    public com.dorsavia.psrv.repo.Process getProcess(String id, boolean strict) {
        // The lookup goes to the whole environment without checking the group. hasProcessId adds
        // that membership check.
        return env.getProcess(id, strict);
    }

    @Override
    public boolean hasProcessId(String id) {
        com.dorsavia.psrv.repo.Process ps = env.getProcess(id, false);
        return ps != null && getId().equals(ps.getGroupId());
    }
}
